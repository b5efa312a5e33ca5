/*
 * Reads one host backup plan from JSON, taking the plan fields directly and deriving status,
 * finish time, database failure and a snapshot count from the optional last_run object and
 * snapshots array.
 */
package com.syvitra.oa.ai.projects

import org.json.JSONObject

/** One backup plan of a host, read from its JSON. */
data class HostBackupPlan(
    val serverId: String,
    val kind: String,
    val target: String,
    val enabled: Boolean,
    val status: String,
    val finishedAt: Long,
    val dbFailed: Boolean,
    val snapshots: Int,
) {
    companion object {
        /**
         * The enabled field may be a JSON boolean or a number, where only 1 means enabled.
         */
        fun from(j: org.json.JSONObject): HostBackupPlan {
            // Without last_run, status is empty, finishedAt is 0 and dbFailed is false; a
            // finished_at of 0 falls back to started_at.
            val run = j.optJSONObject("last_run")
            // A missing array counts as 0 snapshots, so the later !! is only reached when snaps is
            // non-null.
            val snaps = j.optJSONArray("snapshots")
            // Snapshots tagged "db" are not counted.
            return HostBackupPlan(
                serverId = publicText(j, "server_id"),
                kind = publicText(j, "kind"),
                target = publicText(j, "target"),
                enabled = if (j.opt("enabled") is Boolean) j.optBoolean("enabled") else j.optInt("enabled") == 1,
                status = run?.let { publicText(it, "status") }.orEmpty(),
                finishedAt = run?.optLong("finished_at")?.takeIf { it > 0 } ?: run?.optLong("started_at") ?: 0,
                dbFailed = run?.let { publicText(it, "db_state") } == "failed",
                snapshots = (0 until (snaps?.length() ?: 0))
                    .count { i ->
                        val t = snaps!!.optJSONObject(i)?.optJSONArray("tags")
                        // Entries with no tags array, including non-object entries, are counted;
                        // tags ["full"] counts, ["db","full"] does not.
                        t == null || (0 until t.length()).none { t.optString(it) == "db" }
                    },
            )
        }
    }
}
