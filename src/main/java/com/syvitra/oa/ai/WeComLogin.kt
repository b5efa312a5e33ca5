/*
 * Runs one WeCom authorization at a time and hands its outcome to a caller-supplied callback.
 * authorize stores an AuthRequest in the shared currentAuth reference, checks the WeCom app
 * through the SDK, then sends a request whose response is handled on the activity's UI thread.
 * Once a request is stored, each outcome goes through finish, which fires the callback at most
 * once and clears currentAuth only if it still holds that request. Requests older than five
 * minutes count as expired and may be replaced by a new call.
 */
package com.syvitra.oa.ai

import android.app.Activity
import android.net.Uri
import com.tencent.wework.api.IWWAPIEventHandler
import com.tencent.wework.api.WWAPIFactory
import com.tencent.wework.api.model.BaseMessage
import com.tencent.wework.api.model.WWAuthMessage
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object WeComLogin {
    const val SCHEME = "guangsuanoa"
    const val HOST = "wecom-login"

    // Pending authorization requests expire after 5 minutes.
    private const val AUTH_TIMEOUT_MS = 5 * 60 * 1000L

    /**
     * The single pending request shared by authorize, stateMatches and finish; null means none is
     * pending.
     */
    private val currentAuth = AtomicReference<AuthRequest?>(null)

    sealed interface Result {
        data class Authorized(val code: String) : Result
        data object Cancelled : Result
        data class Failed(val message: String) : Result
    }

    /**
     * A missing or blank ticket parameter both yield null.
     */
    fun ticketFrom(uri: Uri): String? =
        uri.getQueryParameter("ticket")?.takeIf { it.isNotBlank() }

    fun authorize(activity: Activity, callback: (Result) -> Unit) {
        val existingAuth = currentAuth.get()
        // A consumed request is not treated as pending, since finish has already tried to clear
        // it.
        if (existingAuth != null && !existingAuth.consumed.get()) {
            if (!isExpired(existingAuth)) {
                callback(Result.Failed("已有进行中的授权请求，请等待完成"))
                return
            }
            // Previous request timed out; clear it so we can start a new one.
            currentAuth.compareAndSet(existingAuth, null)
        }

        val auth = AuthRequest(
            state = UUID.randomUUID().toString(),
            createdAt = System.currentTimeMillis(),
            callback = callback,
        )
        if (!currentAuth.compareAndSet(null, auth)) {
            callback(Result.Failed("授权请求冲突，请重试"))
            return
        }

        // From here on failures must go through finish, so the stored request is released instead
        // of blocking new calls until it expires.
        val api = WWAPIFactory.createWWAPI(activity)
        if (!api.registerApp("YOUR_WECOM_SCHEMA")) {
            finish(auth, Result.Failed("企业微信应用注册失败，请检查应用签名和 Schema 配置"))
            return
        }
        if (!api.isWWAppInstalled) {
            finish(auth, Result.Failed("手机未安装企业微信"))
            return
        }
        if (!api.isWWAppSupportAPI) {
            finish(auth, Result.Failed("企业微信版本过低，请升级后重试"))
            return
        }

        val req = WWAuthMessage.Req().apply {
            sch = "YOUR_WECOM_SCHEMA"
            appId = "YOUR_WECOM_CORP_ID"
            agentId = "YOUR_WECOM_AGENT_ID"
            // The random UUID is sent as state so stateMatches can tie the response to this
            // request.
            state = auth.state
        }

        val accepted = api.sendMessage(
            req,
            object : IWWAPIEventHandler {
                override fun handleResp(response: BaseMessage) {
                    activity.runOnUiThread {
                        val authResponse = response as? WWAuthMessage.Resp
                        when {
                            authResponse == null -> finish(auth, Result.Failed("企业微信返回了无法识别的授权结果"))
                            // Cancellation is checked before the state check, so a cancel is
                            // reported even when the state would not match.
                            authResponse.errCode == 1 -> finish(auth, Result.Cancelled)
                            !stateMatches(auth, authResponse) -> finish(auth, Result.Failed("企业微信授权状态校验失败，请重试"))
                            // Success needs errCode 0 and a non-blank code; errCode 0 with an
                            // empty code falls to else and reports errMsg or the generic failure
                            // text.
                            authResponse.errCode == 0 && authResponse.code.isNotBlank() ->
                                finish(auth, Result.Authorized(authResponse.code))
                            else -> finish(
                                auth,
                                Result.Failed(authResponse.errMsg?.takeIf { it.isNotBlank() } ?: "企业微信授权失败"),
                            )
                        }
                    }
                }
            },
        )
        if (!accepted) {
            finish(auth, Result.Failed("无法拉起企业微信，请检查企业微信后台登记的包名、签名和 Schema"))
        }
    }

    internal fun stateMatches(auth: AuthRequest, response: WWAuthMessage.Resp): Boolean {
        // A response is rejected if another request has replaced this one or its five minutes have
        // passed.
        if (currentAuth.get() !== auth || isExpired(auth)) {
            return false
        }
        val responseState = response.state
        if (!responseState.isNullOrBlank()) {
            return weComStateMatches(auth.state, responseState)
        }

        // A response without state is accepted only while this is the single active,
        // unexpired request, so a stale or concurrent response cannot consume it.
        return currentAuth.get() === auth && !isExpired(auth)
    }

    /**
     * The consumed flag makes repeated calls for the same request do nothing, so a late SDK
     * response after an earlier failure cannot fire the callback again.
     */
    internal fun finish(auth: AuthRequest, result: Result) {
        if (auth.consumed.compareAndSet(false, true)) {
            currentAuth.compareAndSet(auth, null)
            auth.callback(result)
        }
    }

    /**
     * With createdAt 0, a clock of 300001 gives 300001 > 300000 and counts as expired, while
     * exactly 300000 does not.
     */
    private fun isExpired(auth: AuthRequest): Boolean =
        System.currentTimeMillis() - auth.createdAt > AUTH_TIMEOUT_MS

    internal class AuthRequest(
        val state: String,
        val createdAt: Long,
        val callback: (Result) -> Unit,
        val consumed: AtomicBoolean = AtomicBoolean(false),
    )
}
