/*
 * Error carrying a numeric status, a string code and a message.
 */
package com.syvitra.oa.ai

class OaException(
    val status: Int,
    val code: String,
    override val message: String,
) : Exception(message)
