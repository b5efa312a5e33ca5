/*
 * Persists one login grant in private SharedPreferences beside an epoch counter that orders login
 * attempts. A caller takes an attempt number from beginLogin, then calls accept with the verified
 * grant or cancelLogin; since beginLogin, accept, cancelLogin and clearIfCurrent each advance the
 * epoch, an older attempt fails accept's equality check. snapshot rebuilds the grant only when all
 * fields are present and valid, and isCurrent and clearIfCurrent compare against it.
 */
package com.syvitra.oa.ai.projects

import android.content.Context
import android.content.SharedPreferences

internal class ApiQuotaStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    // Every login attempt bumps the epoch so that stale attempts can no longer be accepted.
    fun beginLogin(): Long = synchronized(lock) {
        // A fresh store reads 0, so the first attempt is 1; apply() updates memory at once, so
        // later reads see it.
        val next = prefs.getLong(EPOCH, 0L) + 1L
        prefs.edit().putLong(EPOCH, next).apply()
        next
    }

    fun cancelLogin(attempt: Long) = synchronized(lock) {
        // Advances only if no newer attempt began: cancelling attempt 5 while the epoch is 6
        // leaves 6.
        if (prefs.getLong(EPOCH, 0L) == attempt) {
            prefs.edit().putLong(EPOCH, attempt + 1L).apply()
        }
    }

    fun snapshot(): ApiGrant? = synchronized(lock) {
        val subject = prefs.getString(SUBJECT, null) ?: return null
        val member = prefs.getString(MEMBER, null) ?: return null
        val admin = prefs.getString(ADMIN, null) ?: return null
        val sid = prefs.getString(SID, null) ?: return null
        val csrf = prefs.getString(CSRF, null) ?: return null
        // Any blank core field, or a member or admin value that differs from ApiProject.cookie's
        // result for its name, yields null instead of a partial grant.
        if (subject.isBlank() || sid.isBlank() || csrf.isBlank() ||
            ApiProject.cookie(member, "__Host-gs_member") != member ||
            ApiProject.cookie(admin, "__Host-gs_admin") != admin
        ) {
            return null
        }
        // Carries the stored epoch, which accept set to attempt + 1, so a later beginLogin stops
        // this grant being current.
        ApiGrant(
            epoch = prefs.getLong(EPOCH, 0L),
            subject = subject,
            name = prefs.getString(NAME, "").orEmpty(),
            sid = sid,
            member = member,
            admin = admin,
            csrf = csrf,
        )
    }

    /**
     * Calls snapshot under the same reentrant lock; sid, csrf and name are not compared.
     */
    fun isCurrent(grant: ApiGrant): Boolean = synchronized(lock) {
        snapshot()?.let {
            it.epoch == grant.epoch && it.subject == grant.subject &&
                it.member == grant.member && it.admin == grant.admin
        } == true
    }

    /**
     * Writes nothing if another attempt began since: attempt 3 returns false once the epoch is 4.
     */
    fun accept(attempt: Long, verified: ApiGrant): Boolean = synchronized(lock) {
        if (prefs.getLong(EPOCH, 0L) != attempt) {
            return false
        }
        // Runs after the epoch check, so a stale attempt returns false instead of throwing.
        require(verified.subject.isNotBlank() && verified.csrf.isNotBlank() && verified.sid.isNotBlank())
        prefs.edit().putLong(EPOCH, attempt + 1L).putString(SUBJECT, verified.subject)
            .putString(NAME, verified.name).putString(SID, verified.sid)
            .putString(MEMBER, verified.member).putString(ADMIN, verified.admin)
            .putString(CSRF, verified.csrf).apply()
        true
    }

    fun clearIfCurrent(grant: ApiGrant): Boolean = synchronized(lock) {
        if (!isCurrent(grant)) {
            return false
        }
        // The editor applies clear() first, so every credential key goes while the epoch survives,
        // moved past the grant's so it can't match again.
        prefs.edit().clear().putLong(EPOCH, grant.epoch + 1L).apply()
        true
    }

    companion object {
        /**
         * Held in the companion, so every store instance shares one lock.
         */
        private val lock = Any()
        private const val PREFERENCES = "project-api-gateway-auth-v1"
        private const val EPOCH = "epoch"
        private const val SUBJECT = "subject"
        private const val NAME = "name"
        private const val SID = "sid"
        private const val MEMBER = "member"
        private const val ADMIN = "admin"
        private const val CSRF = "csrf"
    }
}
