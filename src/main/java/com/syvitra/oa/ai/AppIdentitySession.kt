/*
 * Keeps the stored unified identity fresh while a person uses the app, calling the renewal off the
 * main thread. A renewal is launched only when none is running and either the uid:cookie key
 * changed or the clock moved outside the minute since the last attempt. Settings are snapshotted
 * before the call, and the result is discarded if they changed meanwhile. A renewed identity is
 * saved only for the same uid, and onRotation runs only when that save stored a new cookie.
 */
package com.syvitra.oa.ai

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.syvitra.oa.ai.projects.ProjectTransport
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/** Renews the stored identity on user activity, at most once a minute for the same identity. */
class AppIdentitySession @JvmOverloads constructor(
    app: Application,
    private val renew: (DirectAiLogin.Identity) -> DirectAiLogin.Identity = { id ->
        DirectAiLogin.renewIdentity(
            id,
            ProjectTransport.client.newBuilder()
                .callTimeout(20, TimeUnit.SECONDS)
                .build(),
        )
    },
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) : AndroidViewModel(app) {
    private val settings = Settings(app)
    private var lastKey = ""
    private var lastAt: Long? = null
    private var job: Job? = null

    fun humanActivity(onRotation: () -> Unit = {}) {
        val id = settings.unifiedIdentity() ?: return
        val key = "${id.uid}:${id.cookie}"
        val now = clock()
        if (job?.isActive == true) return
        // Negative differences also renew, as when the clock reads earlier than lastAt; lastAt
        // 1000 with now 61000 gives 60000, outside the range, so it renews.
        if (key != lastKey || lastAt.let { it == null || now - it !in 0 until 60_000L }) {
            val snap = settings.snapshot()
            lastKey = key
            lastAt = now
            job = viewModelScope.launch {
                val renewed = withContext(Dispatchers.IO) {
                    // runInterruptible lets cancellation of viewModelScope interrupt the blocking
                    // call, and runCatching turns a failed renewal into a result that is simply
                    // not saved.
                    runCatching { runInterruptible { renew(id) } }
                }
                // Drops the result when settings changed since the snapshot or the stored cookie
                // no longer matches the one sent.
                if (!settings.isCurrent(snap) ||
                    settings.unifiedIdentity()?.cookie != id.cookie
                ) {
                    return@launch
                }
                renewed.onSuccess {
                    if (it.uid == id.uid &&
                        settings.saveIdentityIfCurrent(snap, it)
                    ) {
                        // Recording the rotated cookie here, with lastAt unchanged, keeps the next
                        // activity within the minute from renewing again.
                        lastKey = "${it.uid}:${it.cookie}"
                        if (it.cookie != id.cookie) onRotation()
                    }
                }
            }
        }
    }
}
