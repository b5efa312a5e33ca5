/*
 * Reads the project's session cookies out of a Cookie header and checks URLs against fixed https
 * host lists.
 */
package com.syvitra.oa.ai.projects

import java.net.URI

object ApiProject {
    const val ORIGIN = "https://api.project.example"
    const val MEMBER = "__Host-gs_member"
    const val ADMIN = "__Host-gs_admin"

    /**
     * Returns the whole "name=value" pair rather than the value, skipping blank values and pairs
     * with control characters; e.g. "a=1; __Host-gs_member=x" gives "__Host-gs_member=x".
     */
    fun cookie(header: String?, name: String): String? = header?.split(';')
        ?.map { it.trim() }
        ?.firstOrNull {
            it.startsWith("$name=") &&
                it.substringAfter('=').isNotBlank() &&
                it.none(Char::isISOControl)
        }

    // Only the WeChat login pages may carry a fragment, and only "wechat_redirect".
    fun trustedLoginUrl(url: String) = runCatching {
        val uri = URI(url)
        // A malformed URL throws inside runCatching and yields false; port -1 means no port was
        // written.
        uri.scheme == "https" && uri.port in listOf(-1, 443) &&
            uri.userInfo == null &&
            (uri.fragment == null ||
                uri.host in setOf("open.work.weixin.qq.com", "open.weixin.qq.com") &&
                uri.fragment == "wechat_redirect") &&
            uri.host?.lowercase() in setOf(
                "api.project.example", "oa.example",
                "open.work.weixin.qq.com", "open.weixin.qq.com",
            )
    }.getOrDefault(false)

    /**
     * Accepts only the project host at exactly /account/ over https with no fragment or user info;
     * the query is not checked.
     */
    fun isLanding(url: String) = runCatching {
        val uri = URI(url)
        uri.scheme == "https" && uri.host == "api.project.example" &&
            uri.port in listOf(-1, 443) && uri.userInfo == null &&
            uri.fragment == null && uri.path == "/account/"
    }.getOrDefault(false)
}
