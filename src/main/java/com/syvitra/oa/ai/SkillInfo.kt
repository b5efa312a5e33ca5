/*
 * Describes a skill's identity, visibility flags and source, plus a named path reference.
 */
package com.syvitra.oa.ai

internal data class SkillInfo(
    val id: String,
    val name: String,
    val description: String = "",
    val managedByAiriot: Boolean = false,
    val exposedToAi: Boolean = true,
    val enabled: Boolean = true,
    val source: String = "",
)

data class SkillReference(val name: String, val path: String)
