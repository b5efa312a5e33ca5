/*
 * Normalizes URLs to bare HTTPS origins and checks them against the AI and IDENTITY origins. The
 * results choose a session cookie name, a data site and which login URLs pass, and every check
 * goes through origin.
 */
package com.syvitra.oa.ai

import java.net.URI
import java.util.Locale

internal object DirectConnections {
    const val AI = "https://ai.example"; const val IDENTITY = "https://oa.example"; const val AI_COOKIE = "__Host-ai_session"
    fun origin(value: String) = runCatching { val u = URI(value.trim().trimEnd('/')); if (u.scheme == "https" && u.userInfo == null && u.host != null && u.port in listOf(-1, 443)) "https://${u.host.lowercase(Locale.ROOT)}" else null }.getOrNull()
    // Non-official hosts yield null; official hosts must be given as a bare HTTPS origin.
    fun businessSiteError(site: String): String? {
        val uri = runCatching { URI(site) }.getOrNull() ?: return "业务服务地址无效"
        val host = uri.host?.lowercase(Locale.ROOT)?.trimEnd('.') ?: return "业务服务地址无效"
        val official = host in setOf("ai.example", "oa.example")
        if (official && origin(site) in setOf(AI, IDENTITY) && uri.path.isNullOrEmpty() && uri.rawQuery == null && uri.rawFragment == null) return null
        if (official) return ""
        return null
    }
    fun requireBusinessSite(site: String) = require(businessSiteError(site) == null) { businessSiteError(site) ?: "" }
    fun isAI(site: String) = origin(site) == AI
    fun official(site: String) = origin(site) in setOf(AI, IDENTITY)
    fun cookieName(site: String) = if (isAI(site)) AI_COOKIE else "ops_session"
    /**
     * Returns the whole first matching "name=value" pair whose value is non-blank and has no
     * control characters; a null header gives null.
     */
    fun cookie(header: String?, site: String) = header?.split(';')
        ?.map { it.trim() }?.firstOrNull { it.startsWith("${cookieName(site)}=") && it.substringAfter('=').isNotBlank() && it.none(Char::isISOControl) }
    /**
     * Both fixed origins map to IDENTITY, so they share stored data; dataIdentity does the same
     * for key prefixes.
     */
    fun dataSite(site: String) = if (official(site)) IDENTITY else site.trim().trimEnd('/').lowercase(Locale.ROOT)
    fun dataIdentity(key: String) = key.replace("auth:$AI:", "auth:$IDENTITY:")
    fun trustedLoginUrl(value: String) = runCatching { val u = URI(value); origin(value) in setOf(AI, IDENTITY) && u.fragment == null && u.userInfo == null }.getOrDefault(false)
}
