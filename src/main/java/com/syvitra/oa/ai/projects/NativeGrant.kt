package com.syvitra.oa.ai.projects

// A live credential is never inside toString().
class NativeGrant(
    val subject: String,
    val cookie: String,
    val csrf: String,
    val name: String,
) {
    /**
     * Cookie, csrf and name are all left out.
     */
    override fun toString() = "NativeGrant(subject=$subject)"
}
