package com.syvitra.oa.ai

import kotlinx.coroutines.Job

import org.json.JSONObject

/**
 * Applies the outcome of restoring a remembered login, as long as the account generation and the
 * stored identity have not moved on in the meantime.
 */
internal fun AppViewModel.restoreRememberedLoginResult(
  operation: Job, gen: Long,
  result: Result<JSONObject>, identity: Settings.AuthSnapshot,
) {
  // Cleared only while this job is still the tracked restore, so a newer restore that replaced it
  // keeps its handle.
  if (restoringLogin === operation) restoringLogin = null
  if (gen != generation.account) return
  val snapshot = settings.snapshot()
  val rejected = result.exceptionOrNull() as? OaException
  // A 401 that bumped the epoch once and left no cookie behind means the login has expired.
  if (rejected?.status == 401 && snapshot.key == identity.key &&
    snapshot.epoch == identity.epoch + 1 && snapshot.cookie.isNullOrBlank()) {
    stopPolling()
    // Bumping the account generation makes any in-flight result carrying the old gen stop at the
    // generation check.
    generation.bumpAccount()
    NativeNotifications.clear(getApplication())
    receiptCache.clear()
    state.value = AppState(baseUrl = settings.baseUrl,
      notice = "登录已失效，请重新登录")
    return
  }
  // Any other change to the stored key or epoch means the result belongs to a stale identity, so
  // it is dropped.
  if (snapshot.key != identity.key || snapshot.epoch != identity.epoch) return
  result.onSuccess {
    state.value = state.value.copy(
      userName = settings.lastUserName,
      loggedIn = true,
      notice = "",
    )
    readRecovery.succeeded("identity", gen.toString())
    loadInstances()
  }.onFailure { error ->
    state.value = state.value.copy(
      loggedIn = true,
      notice = if (ReadRetryPolicy.transient(error)) "" else error.message ?: "身份读取未完成",
    )
    val expected = gen
    val expectedIdentity = identity
    // The retry runs only while the same account generation and stored identity are still current.
    recoverRead("identity", expected.toString(), error, {
      expected == generation.account &&
        settings.isCurrent(expectedIdentity)
    }) { restoreRememberedLogin() }
  }
}
