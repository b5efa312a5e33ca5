/*
 * Ties each native project to its origin, session cookie name and AppProject; from maps an
 * AppProject back, or to null when none matches.
 */
package com.syvitra.oa.ai.projects

enum class NativeProject(val origin: String, val cookie: String, internal val app: AppProject) {
    DRIVE("https://downloads.oa.example", "__Host-gs_drive_session", AppProject.DRIVE),
    DOMAIN("https://domain.oa.example", "__Host-gs_domain_session", AppProject.DOMAIN),
    ;

    companion object {
        internal fun from(app: AppProject) = entries.firstOrNull { it.app == app }
    }
}
