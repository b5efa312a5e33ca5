/*
 * Wraps a failure in an exception with a fixed user-facing message.
 */
package com.syvitra.oa.ai.projects

class QuotaActivationNotSent(
    cause: Throwable,
) : Exception("切换尚未提交，请先核对登录和权限", cause)
