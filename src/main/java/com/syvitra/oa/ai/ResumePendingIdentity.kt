/*
 * Applies a pending-identity resume result: success marks the user logged in and moves on to
 * restoring the remembered login, while failure sets a notice and schedules a guarded retry.
 */
package com.syvitra.oa.ai

import kotlinx.coroutines.Job

import org.json.JSONObject

import java.util.concurrent.CancellationException

/** Applies the outcome of resuming a pending independent identity for the current account generation. */
internal fun AppViewModel.resumePendingIdentityResult(
  operation: Job, gen: Long,
  result: Result<JSONObject>, uid: Int,
) {
  // Clears the marker only if no newer resume job has replaced it.
  if (reconnectingIndependent === operation) reconnectingIndependent = null
  if (gen != generation.account) return
  result.onSuccess {
    readRecovery.succeeded("migration", gen.toString())
    state.value = AppState(
      baseUrl = settings.baseUrl,
      userName = settings.lastUserName,
      loggedIn = true,
    )
    restoreRememberedLogin()
  }
  result.exceptionOrNull()?.let { error ->
    if (error is CancellationException) return
    state.value = state.value.copy(
      notice = if (ReadRetryPolicy.transient(error)) ""
        else "独立AI身份续接暂未完成，请统一登录；原草稿与未确认请求已保留",
    )
    recoverRead("migration", gen.toString(), error, {
      // The retry runs only while the generation, the pending uid and the missing session cookie
      // all still hold.
      gen == generation.account && settings.pendingIndependentUid == uid && settings.sessionCookie.isNullOrBlank()
    }) { resumePendingIdentity() }
  }
}
