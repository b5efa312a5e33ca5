/*
 * One named group of tree rows, with the rank that orders sections.
 */
package com.syvitra.oa.ai

data class ServerLibrarySection(val name: String, val rank: Int, val rows: List<ServerTreeRow>)
