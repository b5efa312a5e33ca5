/*
 * Holds a verified project login; cookie sends both session cookies, and toString shows only
 * subject and epoch.
 */
package com.syvitra.oa.ai.projects

class ApiGrant(val epoch: Long, val subject: String, val name: String, val sid: String, val member: String, val admin: String, val csrf: String) {
    val cookie: String get() = "$member; $admin"
    override fun toString() = "ApiGrant(subject=$subject, epoch=$epoch)"
}
