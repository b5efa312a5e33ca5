/*
 * Keeps connection settings, per-account login state, remembered instance and session choices, and
 * input drafts in the private "syvitra_oa" preferences file. Login-related keys are built from the
 * normalized base URL plus either the user id or the lowercased email. Other per-account data is
 * keyed through DirectConnections. A login flow takes an AuthSnapshot first, and the accept or
 * clear calls apply their change only while isCurrent still matches that snapshot. Every auth
 * change bumps a process-wide epoch, so older snapshots stop matching. Construction also moves any
 * stored old-site login over to the AI site.
 */
package com.syvitra.oa.ai

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.net.URI
import java.util.Locale
import org.json.JSONObject

/**
 * Changes go to SharedPreferences right away: apply() writes in the background, while commit()
 * blocks and reports success.
 */
class Settings(context: Context) {
    /**
     * Captures what a login attempt started against. isCurrent compares every field except csrf.
     */
    data class AuthSnapshot(
        val site: String,
        val key: String,
        val cookie: String?,
        val csrf: String,
        val epoch: Long
    )

    private val prefs = context.getSharedPreferences("syvitra_oa", Context.MODE_PRIVATE)
    /**
     * Only a File handle is made here; the directory is not created.
     */
    internal val uploadRoot = File(context.filesDir, "pending-attachments")

    /**
     * Migration runs when the stored base URL, or the default if none is stored, has the OA-site
     * origin and some old OA configuration, cookie or positive OA uid exists. Because base_url is
     * then rewritten to the AI site, later starts no longer take this branch.
     */
    init {
        val oldConfigured = prefs.getString(KEY_BASE_URL, null)
        val oldSite = oldConfigured?.trim()?.trimEnd('/') ?: "https://oa.example"
        val oldAuth = DirectConnections.origin(oldSite) == "https://oa.example" &&
                (oldConfigured != null || prefs.contains(KEY_COOKIE) ||
                    prefs.getInt("user:https://oa.example", -1) > 0)
        if (oldAuth) {
            val uid = prefs.getInt("user:https://oa.example", -1)
            val old = "auth:https://oa.example:uid:$uid"
            // Looks up the cookie in the old uid-scoped key first, then the per-site legacy key,
            // then the unscoped key. The token lookup below uses the same order.
            val oldCookie = prefs.getString("$old:cookie", null)
                ?: prefs.getString("legacy_cookie:https://oa.example", null)
                ?: prefs.getString(KEY_COOKIE, null)
            val oldToken = prefs.getString("$old$KEY_CSRF", null)
                ?: prefs.getString("legacy_csrf:https://oa.example", null)
                ?: prefs.getString(KEY_CSRF, null)
            // Only a positive uid with an ops_session cookie and a non-blank token is copied as an
            // identity. That uid is marked pending until an AI session cookie is accepted.
            if (uid > 0 && oldCookie?.startsWith("ops_session=") == true &&
                !oldToken.isNullOrBlank()
            ) {
                saveIdentity(DirectAiLogin.Identity(uid, oldCookie, oldToken))
                prefs.edit().putInt("direct_pending_uid", uid).commit()
            }
            prefs.edit().putString(KEY_BASE_URL, "https://ai.example").commit()
            // The epoch is shared by all instances, so this also invalidates snapshots taken
            // through any other Settings object.
            synchronized(authLock) { authEpoch++ }
        }
    }

    /**
     * Zero means no uid is waiting for an AI session.
     */
    internal val pendingIndependentUid: Int
        get() = prefs.getInt("direct_pending_uid", 0)

    /**
     * Returns null unless both stored values exist, uid is positive, the cookie starts with
     * ops_session= and the token is non-blank.
     */
    internal fun identity(uid: Int): DirectAiLogin.Identity? {
        val cookie = prefs.getString("identity:$uid:cookie", null) ?: return null
        val token = prefs.getString("identity:$uid$KEY_CSRF", null) ?: return null
        return if (uid > 0 && cookie.startsWith("ops_session=") && token.isNotBlank()) {
            DirectAiLogin.Identity(uid, cookie, token)
        } else {
            null
        }
    }

    internal fun unifiedIdentity(): DirectAiLogin.Identity? = identity(userId)
    internal val unifiedIdentity: DirectAiLogin.Identity? get() = unifiedIdentity()

    /**
     * Rejects the identity if the snapshot is stale, the identity is malformed, the user JSON id
     * differs, or a valid identity is already stored for a different uid.
     */
    internal fun adoptUnifiedIdentity(
        owner: AuthSnapshot,
        identity: DirectAiLogin.Identity,
        user: JSONObject
    ): Boolean = synchronized(authLock) {
        if (!isCurrent(owner) || identity.uid <= 0 || identity.csrf.isBlank() ||
            !identity.cookie.startsWith("ops_session=") || user.optInt("id") != identity.uid ||
            (unifiedIdentity() != null && unifiedIdentity()?.uid != identity.uid)
        ) {
            return@synchronized false
        }
        // baseUrl must be set before userId, because the user id key is derived from the current
        // base URL. Otherwise the uid would be filed under the old site.
        baseUrl = "https://ai.example"
        userId = identity.uid
        saveIdentity(identity)
        lastUserName = user.optString("name")
        lastEmail = user.optString("email")
        // Mark the uid as pending while no AI session cookie is held.
        if (sessionCookie.isNullOrBlank() || !sessionCookie.orEmpty().startsWith("__Host-ai_session=")) {
            prefs.edit().putInt("direct_pending_uid", identity.uid).commit()
        }
        authEpoch++
        true
    }

    /**
     * Throws IllegalArgumentException on a bad uid or cookie, and IllegalStateException if the
     * synchronous commit fails.
     */
    internal fun saveIdentity(value: DirectAiLogin.Identity) {
        require(value.uid > 0 && value.cookie.startsWith("ops_session="))
        check(prefs.edit()
            .putString("identity:${value.uid}:cookie", value.cookie)
            .putString("identity:${value.uid}$KEY_CSRF", value.csrf)
            .commit()
        )
    }

    internal fun acceptIndependentLogin(
        attempt: AuthSnapshot,
        user: JSONObject,
        cookie: String,
        token: String,
        identity: DirectAiLogin.Identity
    ): Boolean = synchronized(authLock) {
        // On success the identity is stored, then acceptLogin runs under the same reentrant lock.
        // Its own isCurrent check still passes because saveIdentity leaves the epoch unchanged.
        if (!isCurrent(attempt) || !DirectConnections.isAI(attempt.site) ||
            user.optInt("id") != identity.uid || !cookie.startsWith("__Host-ai_session=")
        ) {
            return@synchronized false
        }
        saveIdentity(identity)
        acceptLogin(attempt, user, cookie, token)
    }

    internal fun saveIdentityIfCurrent(
        attempt: AuthSnapshot,
        identity: DirectAiLogin.Identity
    ): Boolean = synchronized(authLock) {
        if (!isCurrent(attempt) || identity.uid != userId) return@synchronized false
        saveIdentity(identity)
        true
    }

    /**
     * forgetIdentity runs first, while userId still names the account being ended.
     */
    internal fun endIndependentSession(attempt: AuthSnapshot): Boolean =
        synchronized(authLock) {
            if (!isCurrent(attempt)) return@synchronized false
            forgetIdentity(userId)
            clearAuth()
            true
        }

    internal fun forgetIdentity(uid: Int) {
        prefs.edit().remove("identity:$uid:cookie").remove("identity:$uid$KEY_CSRF").apply()
    }

    internal var accountRole: String
        get() = prefs.getString("${authKey()}:role", "") ?: ""
        set(value) = prefs.edit().putString("${authKey()}:role", value).apply()

    private fun dataKey(): String = DirectConnections.dataIdentity(authKey())

    /**
     * A stored value is normalized on every read, so a bare OA root reads back as the AI site. The
     * epoch is bumped only when the normalized value actually changes.
     */
    var baseUrl: String
        get() = normalizeBaseUrl(prefs.getString(KEY_BASE_URL, null) ?: "https://ai.example")
        set(value) = synchronized(authLock) {
            val next = normalizeBaseUrl(value)
            if (next != baseUrl) authEpoch++
            prefs.edit().putString(KEY_BASE_URL, next).apply()
        }

    fun snapshot(): AuthSnapshot = synchronized(authLock) {
        AuthSnapshot(baseUrl, authKey(), sessionCookie, csrfToken, authEpoch)
    }

    fun isCurrent(attempt: AuthSnapshot): Boolean = synchronized(authLock) {
        attempt.site == baseUrl && attempt.key == authKey() &&
            attempt.cookie == sessionCookie && attempt.epoch == authEpoch
    }

    /**
     * The bump makes any earlier snapshot stale, so only the newest attempt can be accepted.
     */
    fun beginAuthentication(): AuthSnapshot = synchronized(authLock) {
        authEpoch++
        snapshot()
    }

    /**
     * A null value leaves the cookie unchanged but still reports success.
     */
    fun acceptCookie(attempt: AuthSnapshot, value: String?): Boolean =
        synchronized(authLock) {
            if (!isCurrent(attempt)) return@synchronized false
            value?.let { sessionCookie = it }
            true
        }

    fun acceptLogin(
        attempt: AuthSnapshot,
        user: JSONObject,
        cookie: String,
        token: String
    ): Boolean = synchronized(authLock) {
        if (!isCurrent(attempt)) return@synchronized false
        // The user id and email are written first, because authKey depends on them. The cookie,
        // token, name and role below then land under the new account's key. A missing id gives -1,
        // which keys the account by email instead.
        userId = user.optInt("id", -1)
        lastEmail = user.optString("email")
        sessionCookie = cookie
        csrfToken = token
        lastUserName = user.optString("name")
        accountRole = user.optString("role")
        if (DirectConnections.isAI(baseUrl) && cookie.startsWith("__Host-ai_session=")) {
            prefs.edit().remove("direct_pending_uid").apply()
        }
        authEpoch++
        true
    }

    fun clearIfCurrent(attempt: AuthSnapshot) = synchronized(authLock) {
        if (isCurrent(attempt)) clearAuth()
    }

    var lastEmail: String
        get() = prefs.getString(KEY_EMAIL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_EMAIL, value).apply()

    var userId: Int
        get() = prefs.getInt(userKey(), -1)
        set(value) = prefs.edit().putInt(userKey(), value).apply()

    private fun userKey() = "user:${normalizeBaseUrl(baseUrl).trimEnd('/').lowercase()}"

    private fun authKey(): String {
        val site = normalizeBaseUrl(baseUrl).trimEnd('/').lowercase()
        val identity = if (userId > 0) "uid:$userId" else "email:${lastEmail.trim().lowercase()}"
        return "auth:$site:$identity"
    }

    /**
     * The unscoped legacy cookie for the site is used only while no email is known.
     */
    var sessionCookie: String?
        get() = prefs.getString("${authKey()}:cookie", null) ?: if (lastEmail.isBlank()) {
            prefs.getString(
                "legacy_cookie:${normalizeBaseUrl(baseUrl).trimEnd('/').lowercase()}",
                null
            )
        } else null
        set(value) = prefs.edit().putString("${authKey()}:cookie", value).apply()

    var csrfToken: String
        get() = (prefs.getString("${authKey()}$KEY_CSRF", "") ?: "").ifBlank {
            if (lastEmail.isBlank()) prefs.getString(
                "legacy_csrf:${normalizeBaseUrl(baseUrl).trimEnd('/').lowercase()}",
                ""
            ) ?: "" else ""
        }
        set(value) = prefs.edit().putString("${authKey()}$KEY_CSRF", value).apply()

    var lastUserName: String
        get() = (prefs.getString("${authKey()}:name", "") ?: "").ifBlank {
            if (lastEmail.isBlank()) prefs.getString(
                "legacy_name:${normalizeBaseUrl(baseUrl).trimEnd('/').lowercase()}",
                ""
            ) ?: "" else ""
        }
        set(value) = prefs.edit().putString("${authKey()}:name", value).apply()

    // Scoped per data identity; falls back to the unscoped legacy value only
    // when no email is known.
    var lastInstanceId: Int
        get() {
            val scoped = prefs.getInt("${dataKey()}:instance", -1)
            if (scoped >= 0) return scoped
            return if (lastEmail.isBlank()) prefs.getInt(KEY_INSTANCE, 0) else 0
        }
        set(value) = prefs.edit().putInt("${dataKey()}:instance", value).apply()

    var lastSessionId: String
        get() = (prefs.getString("${dataKey()}:session", "") ?: "").ifBlank {
            if (lastEmail.isBlank()) prefs.getString(KEY_SESSION, "") ?: "" else ""
        }
        set(value) = prefs.edit().putString("${dataKey()}:session", value).apply()

    // Entry directory and session remembered per instance; negative ids are ignored.
    fun getEntryDirectory(instanceId: Int): String {
        // For a negative id the getter returns an empty string and the setter does nothing.
        if (instanceId < 0) return ""
        return prefs.getString("${dataKey()}:instance:${instanceId}:entry_directory", "") ?: ""
    }

    fun setEntryDirectory(instanceId: Int, path: String) {
        if (instanceId < 0) return
        prefs.edit().putString("${dataKey()}:instance:${instanceId}:entry_directory", path).apply()
    }

    fun getEntrySession(instanceId: Int): String {
        if (instanceId < 0) return ""
        return prefs.getString("${dataKey()}:instance:${instanceId}:entry_session", "") ?: ""
    }

    fun setEntrySession(instanceId: Int, sessionId: String) {
        if (instanceId < 0) return
        prefs.edit().putString("${dataKey()}:instance:${instanceId}:entry_session", sessionId).apply()
    }

    /**
     * userId and email are kept, so the key computed after the bump is the same account's key, and
     * its cookie, token, name and role are removed. Unscoped and legacy entries go too.
     */
    fun clearAuth() = synchronized(authLock) {
        authEpoch++
        if (DirectConnections.isAI(baseUrl)) {
            forgetIdentity(userId)
            prefs.edit().remove("direct_pending_uid").apply()
        }
        val key = authKey()
        prefs.edit()
            .remove("$key:cookie")
            .remove("$key$KEY_CSRF")
            .remove("$key:name")
            .remove("$key:role")
            .remove(KEY_COOKIE)
            .remove(KEY_CSRF)
            .remove(KEY_USER_NAME)
            .remove("legacy_cookie:${normalizeBaseUrl(baseUrl).lowercase()}")
            .remove("legacy_csrf:${normalizeBaseUrl(baseUrl).lowercase()}")
            .apply()
    }

    /**
     * Moves unscoped cookie, token and name into legacy_* keys for a site, then deletes the
     * unscoped keys. An ops_session cookie found while the base URL is on the AI site is filed
     * under the OA site. Putting a null string removes that key.
     */
    fun migrateLegacyAuth() {
        val cookie = prefs.getString(KEY_COOKIE, null)
        val token = prefs.getString(KEY_CSRF, null)
        val name = prefs.getString(KEY_USER_NAME, null)
        if (cookie != null || token != null || name != null) {
            val site = if (DirectConnections.isAI(baseUrl) && cookie?.startsWith("ops_session=") == true) {
                "https://oa.example"
            } else {
                normalizeBaseUrl(baseUrl).trimEnd('/').lowercase()
            }
            prefs.edit().putString("legacy_cookie:$site", cookie)
                .putString("legacy_csrf:$site", token)
                .putString("legacy_name:$site", name)
                .remove(KEY_COOKIE).remove(KEY_CSRF).remove(KEY_USER_NAME).apply()
        }
    }

    /**
     * Uses DirectConnections.dataSite rather than the auth site. For example, uid 7, instance 3
     * and session "s1" give "draft:<dataSite>:uid:7:3:s1".
     */
    fun draftKey(instanceId: Int, sessionId: String): String {
        val site = DirectConnections.dataSite(baseUrl)
        val identity = if (userId > 0) "uid:$userId" else "email:${lastEmail.trim().lowercase()}"
        return "draft:$site:$identity:$instanceId:$sessionId"
    }

    // Input drafts are kept per site, account, instance and session.
    fun loadDraft(instanceId: Int, sessionId: String): String =
        prefs.getString(draftKey(instanceId, sessionId), "") ?: ""

    fun saveDraft(instanceId: Int, sessionId: String, text: String) {
        val key = draftKey(instanceId, sessionId)
        // Blank text deletes the draft instead of storing whitespace.
        if (text.isBlank()) {
            prefs.edit().remove(key).apply()
        } else {
            // Stored text is capped at 100,000 characters.
            prefs.edit().putString(key, text.take(100_000)).apply()
        }
    }

    fun clearDraft(instanceId: Int, sessionId: String) {
        prefs.edit().remove(draftKey(instanceId, sessionId)).apply()
    }

    private fun normalizeBaseUrl(raw: String): String {
        val value = raw.trim()
        if (value.isEmpty()) return "https://ai.example"
        val full = if (value.startsWith("http://") || value.startsWith("https://")) {
            value
        } else {
            "https://$value"
        }.trimEnd('/')
        // The bare root of either direct site maps to the AI site; any other
        // URL is kept unchanged.
        val canonical = runCatching { URI(full) }.getOrNull()
        if (canonical?.scheme.equals("https", true) && (
                canonical?.host.equals("ai.example", true) ||
                    canonical?.host.equals("oa.example", true)
                ) &&
            (canonical?.port == -1 || canonical?.port == 443) &&
            canonical?.userInfo == null && canonical?.path.isNullOrEmpty() &&
            canonical?.rawQuery == null && canonical?.rawFragment == null
        ) return "https://ai.example"
        return full
    }

    private companion object {
        const val KEY_BASE_URL = "base_url"
        const val KEY_COOKIE = "session_cookie"
        const val KEY_CSRF = ""
        const val KEY_EMAIL = "email"
        const val KEY_INSTANCE = "instance_id"
        const val KEY_SESSION = "session_id"
        const val KEY_USER_NAME = "user_name"
        /**
         * The epoch is not persisted and starts at 0 in each process, so snapshots are only
         * meaningful within one run.
         */
        private var authEpoch = 0L
        private val authLock = Any()
    }
}
