package com.syvitra.oa.ai

/** A directory the workbench can scope its sessions to: an employee's (or the current) workspace. */
data class EmployeeWorkspace(val name: String, val path: String)
