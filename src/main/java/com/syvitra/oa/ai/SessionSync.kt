/*
 * Holds stateless helpers for session syncing: generation counters, history merging, draft keys
 * and cookie renewal.
 */
package com.syvitra.oa.ai

internal object SessionSync {
    /**
     * Bumping a wider scope also bumps every narrower counter.
     */
    data class Generation(var account: Long = 0, var instance: Long = 0, var session: Long = 0) {
        fun bumpAccount() { account += 1; instance += 1; session += 1 }
        fun bumpInstance() { instance += 1; session += 1 }
        fun bumpSession() { session += 1 }
    }

    fun mergeHistory(
        previous: List<String>, previousCursor: String, latest: List<String>, latestCursor: String,
    ): Pair<List<String>, String> {
        // Example: previous [a,b,c] and latest [c,d] overlap at index 2, giving [a,b,c,d] with the
        // previous cursor; with no overlap, latest and its cursor replace everything.
        val overlap = previous.indexOfFirst { it in latest.toSet() }
        if (overlap < 0) return latest to latestCursor
        return (previous.take(overlap) + latest) to previousCursor
    }

    fun draftKey(baseUrl: String, email: String, instanceId: Int, sessionId: String): String {
        val site = DirectConnections.dataSite(baseUrl)
        return "draft:$site:${email.trim().lowercase()}:$instanceId:$sessionId"
    }

    /**
     * Keeps only the name=value part of the first ops_session header, otherwise the current
     * cookie.
     */
    fun renewCookie(current: String?, setCookies: List<String>): String? {
        return setCookies.asSequence()
            .map { it.substringBefore(';') }
            .firstOrNull { it.startsWith("ops_session=") }
            ?: current
    }

    /**
     * A request sent with a cookie that has since been renewed returns false here.
     */
    fun shouldClearAuth(requestCookie: String?, currentCookie: String?): Boolean =
        requestCookie != null && requestCookie == currentCookie
}
