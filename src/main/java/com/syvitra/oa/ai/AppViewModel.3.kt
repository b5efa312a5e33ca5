package com.syvitra.oa.ai

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    var externalUpdateCoordinator = false
    internal val settings = Settings(application)
    private val api = Api(settings)
    private var state: MutableState<AppState> = mutableStateOf(AppState(baseUrl = settings.baseUrl))
    val generation = SessionSync.Generation()

    fun removeAttachment(index: Int) {
        val attachment = state.value.attachments.getOrNull(index)
        // The attachment is read before filtering so it can be released afterwards. Removal must
        // come first, or releaseUnusedAttachment would still find it in the list and keep the
        // file. An out-of-range index removes nothing and releases nothing.
        state.value = state.value.copy(attachments = state.value.attachments.filterIndexed { itemIndex, _ -> itemIndex != index })
        attachment?.let(::releaseUnusedAttachment)
    }

    // The local file is only released once no pending attachment or send receipt refers to it.
    private fun releaseUnusedAttachment(attachment: PendingAttachment) {
        // Attachments without a local file have nothing to delete.
        val localFile = attachment.localFile ?: return
        if (state.value.attachments.any { it.localFile == localFile }) return
        if (state.value.sendReceipts.any { receipt -> receipt.files.any { it.localFile == localFile } }) return
        viewModelScope.launch(Dispatchers.IO) {
            // A failed delete is ignored and the file is left on disk.
            runCatching { File(localFile).delete() }
        }
    }

    fun clearMessage() {
        state.value = state.value.copy(error = "", message = "")
    }

    fun login(email: String, password: String, baseUrl: String) {
        settings.baseUrl = baseUrl
        // Bumping before capturing the generation means any earlier login still in flight sees a
        // different value and discards its result.
        generation.bumpAccount()
        val accountGeneration = generation.account
        state.value = state.value.copy(
            baseUrl = settings.baseUrl,
            loginLoading = true,
            error = "",
        )
        viewModelScope.launch(Dispatchers.IO) {
            try {
                api.login(email, password)
                // A newer login attempt has taken over; drop this result.
                if (accountGeneration != generation.account) return@launch
                updateState {
                    it.copy(
                        userName = settings.lastUserName,
                        loggedIn = true,
                        loginLoading = false,
                        message = "登录成功",
                    )
                }
                // Instances are loaded only after the state already shows the user as logged in.
                loadInstances()
            } catch (err: Exception) {
                // A superseded failure is dropped too, so it cannot clear the newer attempt's
                // loading flag or show a stale error.
                if (accountGeneration != generation.account) return@launch
                updateState { it.copy(loginLoading = false, error = err.message ?: "登录失败，请重试") }
            }
        }
    }

    fun startWeComLogin(context: Context) {
        // Authorization needs an Activity. Any other Context only sets an error and never enters
        // the loading state.
        val activity = context as? Activity
        if (activity == null) {
            state.value = state.value.copy(error = "当前页面无法发起企业微信授权")
            return
        }
        state.value = state.value.copy(loginLoading = true, error = "")
        // Authorized leaves loginLoading set until the code exchange finishes. Cancelled and
        // Failed clear it here.
        WeComLogin.authorize(activity) { result ->
            when (result) {
                is WeComLogin.Result.Authorized -> loginWithWeComCode(result.code)
                WeComLogin.Result.Cancelled -> {
                    state.value = state.value.copy(loginLoading = false, message = "已取消企业微信授权")
                }
                is WeComLogin.Result.Failed -> {
                    state.value = state.value.copy(loginLoading = false, error = result.message)
                }
            }
        }
    }

    private fun loginWithWeComCode(code: String) {
        // The generation is bumped when the code arrives, so any earlier login still running is
        // discarded.
        generation.bumpAccount()
        val accountGeneration = generation.account
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                api.loginWithWeComCode(code)
            }.onSuccess {
                // A newer login attempt has taken over; drop this result.
                if (accountGeneration != generation.account) return@launch
                updateState {
                    it.copy(
                        userName = settings.lastUserName,
                        loggedIn = true,
                        loginLoading = false,
                        message = "企业微信登录成功",
                    )
                }
                loadInstances()
            }.onFailure { err ->
                if (accountGeneration != generation.account) return@launch
                updateState {
                    it.copy(
                        loginLoading = false,
                        error = err.message ?: "企业微信登录失败，请重试",
                    )
                }
            }
        }
    }

    fun loginWithTicket(ticket: String) {
        generation.bumpAccount()
        val accountGeneration = generation.account
        viewModelScope.launch(Dispatchers.IO) {
            updateState { it.copy(loginLoading = true, error = "") }
            runCatching {
                api.loginWithWeComTicket(ticket)
            }.onSuccess {
                // A newer login attempt has taken over; drop this result.
                if (accountGeneration != generation.account) return@launch
                updateState {
                    it.copy(
                        userName = settings.lastUserName,
                        loggedIn = true,
                        loginLoading = false,
                        message = "企业微信登录成功",
                    )
                }
                loadInstances()
            }.onFailure { err ->
                if (accountGeneration != generation.account) return@launch
                updateState {
                    it.copy(
                        loginLoading = false,
                        error = err.message ?: "企业微信登录失败，请重新授权",
                    )
                }
            }
        }
    }

}
