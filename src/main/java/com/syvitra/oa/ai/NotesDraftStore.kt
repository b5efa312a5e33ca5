/*
 * Stores per-account note drafts and new-note submissions not yet confirmed, each as a JSON string
 * in one private SharedPreferences file. Every record is keyed by a prefix, the value
 * DirectConnections.dataSite returns for the site, and either the uid or the normalized email.
 * Drafts are written asynchronously and deleted once blank. A pending create is written
 * synchronously, so a failed save stops the send. Both loaders return null when the record is
 * absent or does not parse.
 */
package com.syvitra.oa.ai

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class NotesDraftStore(context: Context) {
    /**
     * Title, body and pinned hold the edit in progress; the bound fields are saved and restored
     * next to them unchanged.
     */
    data class Draft(
        val title: String = "",
        val body: String = "",
        val pinned: Boolean = false,
        val boundId: Int = 0,
        val boundVersion: Int = 0,
        val boundTitle: String = "",
        val boundBody: String = "",
        val boundPinned: Boolean = false,
    ) {
        /**
         * A draft with empty text but boundId 7 is not blank, so it is still kept.
         */
        val isBlank: Boolean get() = title.isBlank() && body.isBlank() && boundId <= 0
    }
    data class UnconfirmedCreate(
        val title: String,
        val body: String,
        val submittedAt: Long,
        val clientRequestId: String? = null,
    )

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveDraft(site: String, uid: Int, email: String, draft: Draft) {
        /**
         * Blank drafts are removed rather than stored, so a later loadDraft returns null.
         */
        if (draft.isBlank) {
            clearDraft(site, uid, email)
            return
        }
        val json = JSONObject()
        json.put("title", draft.title)
        json.put("body", draft.body)
        json.put("pinned", draft.pinned)
        json.put("boundId", draft.boundId)
        json.put("boundVersion", draft.boundVersion)
        json.put("boundTitle", draft.boundTitle)
        json.put("boundBody", draft.boundBody)
        json.put("boundPinned", draft.boundPinned)
        /**
         * apply() queues the write without waiting for it or reporting a failure.
         */
        prefs.edit().putString(draftKey(site, uid, email), json.toString()).apply()
    }

    fun loadDraft(site: String, uid: Int, email: String): Draft? {
        val raw = prefs.getString(draftKey(site, uid, email), null) ?: return null
        return try {
            val json = JSONObject(raw)
            Draft(
                title = json.optString("title"),
                body = json.optString("body"),
                pinned = json.optBoolean("pinned"),
                boundId = json.optInt("boundId"),
                boundVersion = json.optInt("boundVersion"),
                boundTitle = json.optString("boundTitle"),
                boundBody = json.optString("boundBody"),
                boundPinned = json.optBoolean("boundPinned"),
            )
        } catch (_: Exception) {
            null
        }
    }

    fun clearDraft(site: String, uid: Int, email: String) {
        prefs.edit().remove(draftKey(site, uid, email)).apply()
    }

    /**
     * 记录一次用户提交新建但尚未确认终态的发送。
     *
     * 用 commit() 同步落盘；写入失败时抛出异常。
     */
    fun saveUnconfirmed(site: String, uid: Int, email: String, pending: UnconfirmedCreate) {
        val json = JSONObject()
        json.put("title", pending.title)
        json.put("body", pending.body)
        json.put("submittedAt", pending.submittedAt)
        // JSONObject.NULL keeps the key present even when there is no request id.
        json.put("client_request_id", pending.clientRequestId ?: JSONObject.NULL)
        val saved = prefs.edit().putString(unconfirmedKey(site, uid, email), json.toString())
            .commit()
        // commit() returns false when the write fails, and this throws before anything is sent.
        if (!saved) throw IllegalStateException("本地提交快照保存失败，未发送")
    }

    fun loadUnconfirmed(site: String, uid: Int, email: String): UnconfirmedCreate? {
        val raw = prefs.getString(unconfirmedKey(site, uid, email), null) ?: return null
        return try {
            val json = JSONObject(raw)
            UnconfirmedCreate(
                title = json.optString("title"),
                body = json.optString("body"),
                submittedAt = json.optLong("submittedAt"),
                clientRequestId = json.optString("client_request_id")
                    .takeIf { it.isNotBlank() && it != "null" },
            )
        } catch (_: Exception) {
            null
        }
    }

    fun clearUnconfirmed(site: String, uid: Int, email: String) {
        prefs.edit().remove(unconfirmedKey(site, uid, email)).apply()
    }

    fun clearAll() {
        // Clears every key in this file, for all accounts and both record kinds.
        prefs.edit().clear().apply()
    }

    private fun draftKey(site: String, uid: Int, email: String): String =
        key("notes_draft", site, uid, email)

    private fun unconfirmedKey(site: String, uid: Int, email: String): String =
        key("notes_unconfirmed", site, uid, email)

    private fun key(prefix: String, site: String, uid: Int, email: String): String {
        val dataSite = DirectConnections.dataSite(site)
        return "$prefix:$dataSite:" + if (uid > 0) "uid:$uid" else "email:${email.trim().lowercase()}"
    }

    private companion object {
        const val PREFS_NAME = "syvitra_oa_notes"
    }
}
