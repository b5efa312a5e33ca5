/*
 * Classifies quota account error codes: three credential codes need re-authorization, and each
 * known code maps to a user-facing message.
 */
package com.syvitra.oa.ai.projects

fun QuotaAccount.requiresReauthorization(): Boolean =
    error in setOf("credential_expired", "credential_rejected", "missing_credential")

/**
 * Any unrecognised code is shown inside the fallback message.
 */
fun quotaErrorMessage(code: String): String = when (code) {
    "credential_expired" -> "上游账号凭据已过期，需到网页版账号管理重新授权；刷新额度不会续期凭据。"
    "missing_credential" -> "账号凭据不完整，请到网页版账号管理补全授权。"
    "credential_rejected" -> "上游拒绝了账号凭据，请到网页版账号管理核对或重新授权。"
    "upstream_rate_limited" -> "上游暂时限流，请稍后刷新。"
    "timeout" -> "额度读取超时，请稍后刷新；不会自动切换账号。"
    else -> "读取未确认：$code"
}
