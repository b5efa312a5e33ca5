/*
 * One named session group; collapsed defaults to false when omitted.
 */
package com.syvitra.oa.ai

data class SessionGroup(
    val id: String,
    val name: String,
    val collapsed: Boolean = false,
)
