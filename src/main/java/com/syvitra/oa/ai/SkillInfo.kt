package com.syvitra.oa.ai

/**
 * Description defaults to empty, so it may be omitted.
 */
internal data class SkillInfo(val id: String, val name: String, val description: String = "")
