/*
 * Fetches one section, merges it into a copy of the shared data, and updates that section's
 * loading and error state. A 401 sets the flag shared by all sections, and stale results are
 * dropped before any state change.
 */
package com.syvitra.oa.ai.projects

import android.os.SystemClock

import com.syvitra.oa.ai.DirectAiLogin
import com.syvitra.oa.ai.OaException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import kotlin.jvm.internal.Ref

internal suspend fun NativeProjectViewModel.refreshSection(
    expired: Ref.BooleanRef,
    key: String,
    grant: NativeGrant,
    path: String,
    gen: Long,
    owner: DirectAiLogin.Identity,
) {
        val result = withContext(Dispatchers.IO) { refreshFetch(grant, path) }
        if (!refreshInternalEligible(gen, owner)) return
        val error = result.exceptionOrNull()
        if (error is OaException && error.status == 401) expired.element = true
        // Reparses the data's JSON text, so the live object is not changed in place.
        val updated = JSONObject(state.value.data.toString())
        result.onSuccess {
            // Metadata and library replies spread their fields to the top level, while other
            // sections are stored under their key.
            if (key in setOf("metadata", "library")) {
                val source = it as JSONObject
                for (name in source.keys()) updated.put(name, source.get(name))
            } else updated.put(key, it)
            // Records the success time for each subject and key.
            if (key in setOf("metadata", "availability")) metadataTimes[grant.subject + ":" + key] = SystemClock.elapsedRealtime()
        }
        // A forbidden metadata read also clears credentials and actions.
        if (error is OaException && error.status == 403 && key == "metadata") { updated.remove("credentials"); updated.remove("actions") }
        val errors = state.value.sectionErrors.toMutableMap()
        // A success clears the section's old error.
        if (error == null) errors.remove(key) else errors[key] = error.message ?: "读取暂未完成，请重试"
        state.value = state.value.copy(
            data = updated,
            loadingSections = state.value.loadingSections - key,
            sectionErrors = errors,
            pending = store.pending(grant.subject),
            error = if (key == "library") error?.message.orEmpty() else state.value.error,
        )
}
