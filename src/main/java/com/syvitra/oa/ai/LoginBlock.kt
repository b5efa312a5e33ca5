/*
 * Sends a sign-in request and applies the result unless a newer account action has changed the
 * generation. Success marks the user logged in, adds a notice when remembered_device is present
 * but false, and loads instances. Failure stores the error message, or a default text.
 */
package com.syvitra.oa.ai

internal suspend fun AppViewModel.loginBlock(authGen: Long, email: String, password: String) {
val result = runCatching { api.login(email, password) }
            // A newer sign-in or sign-out has started; drop this result.
            if (authGen != generation.account) return
            // Busy is cleared only for the current attempt, before either outcome is applied.
            updateState { it.copy(busy = false) }
            if (result.isSuccess) {
                val login = result.getOrThrow()
                updateState {
                    it.copy(
                        userName = settings.lastUserName,
                        loggedIn = true,
                        error = "",
                        notice = if (login.has("remembered_device") && !login.optBoolean("remembered_device")) {
                            "已登录，但长期登录设置暂未确认，下次打开会重试"
                        } else {
                            ""
                        }
                    )
                }
                loadInstances()
            }
            result.exceptionOrNull()?.let { error ->
                updateState {
                    it.copy(
                        error = error.message ?: "登录失败"
                    )
                }
            }
}
