/*
 * Holds one host site project: name, path, joined domain text, id and notes.
 */
package com.syvitra.oa.ai.projects

data class HostSiteProject(val name: String, val path: String, val domains: String, val id: String = "", val notes: String = "")
