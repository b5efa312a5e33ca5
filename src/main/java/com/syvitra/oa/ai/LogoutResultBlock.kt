package com.syvitra.oa.ai

internal fun AppViewModel.logoutResultBlock(gen: Long,result: Result<Unit>) {
// Cleared before the generation check, so a stale result still ends the signing-out flag.
signingOut = false
            if (gen != generation.account) return@logoutResultBlock
            // A missing or blank session cookie counts as signed out even when the request failed.
            if (result.isSuccess || settings.sessionCookie.isNullOrBlank()) {
                finishLogoutUi()
            } else {
                state.value = state.value.copy(
                    busy = false,
                    error = "统一退出结果尚未确认，已保留登录状态，请核验后重试"
                )
                if (inForeground) startPolling()
            }
}
