package com.syvitra.oa.ai

/** How the workbench lays out its sessions: under their groups, or by latest activity. */
enum class SessionListLayout { GROUP, TIME }
