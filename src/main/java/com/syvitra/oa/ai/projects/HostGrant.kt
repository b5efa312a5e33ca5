/*
 * Session credentials returned by verify; toString prints only the subject, never the cookie or
 * csrf.
 */
package com.syvitra.oa.ai.projects

class HostGrant(
    val subject: String,
    val name: String,
    val cookie: String,
    val csrf: String,
    val userId: String = "",
    val role: String = ""
) { override fun toString() = "HostGrant(subject=$subject)" }
