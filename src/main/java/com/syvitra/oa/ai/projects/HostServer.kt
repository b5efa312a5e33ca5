/*
 * Builds an immutable host server record from one JSON object, covering identity, connection
 * details, status, resource metrics and the nested site projects. The companion's from reads each
 * field with lenient optional getters and normalizes it with two helpers: fromText turns null or
 * absent text into "" and fromPercent turns invalid percentages into null. The card snapshot is
 * parsed separately by HostCardSnapshot.from from the same object. Only id and num_id are
 * mandatory, so a record missing either one fails parsing.
 */
package com.syvitra.oa.ai.projects

import org.json.JSONArray
import org.json.JSONObject

data class HostServer(
    val id: String,
    val number: Int,
    val name: String,
    val address: String,
    val port: Int,
    val group: String,
    val region: String,
    val parent: String,
    val status: String,
    val checkedAt: Long,
    val enabled: Boolean,
    val cpu: Double?,
    val memory: Double?,
    val disk: Double?,
    val error: String,
    val projects: List<HostSiteProject>,
    val ownerId: String = "",
    val notes: String = "",
    val sshUser: String = "",
    val card: HostCardSnapshot = HostCardSnapshot(),
) {
    companion object {
        fun from(j: JSONObject): HostServer {
            val id: String = j.getString("id")
            val num: Int = j.getInt("num_id")
            // Throws IllegalArgumentException when id is blank or num_id is zero or negative; the
            // getString and getInt calls above already throw if either key is absent.
            require(id.isNotBlank() && num > 0)

            val metrics: JSONObject? = j.optJSONObject("metrics")
            val items: JSONArray? = j.optJSONArray("projects")
            val name: String = j.optString("name")
            val address: String = j.optString("host")
            // Port falls back to 22 when the key is missing or cannot be read as a number.
            val port: Int = j.optInt("port", 22)
            // fromText is used instead of optString so that an explicit JSON null becomes empty
            // text.
            val group: String = fromText(j, "group_name")
            val region: String = fromText(j, "region")
            val parent: String = fromText(j, "parent_id")
            val status: String = j.optString("status")
            val checkedAt: Long = j.optLong("checked_at")
            // "enabled" may arrive either as a boolean or as a 0/1 number; missing means enabled
            val enabled: Boolean =
                if (j.opt("enabled") is Boolean) j.optBoolean("enabled")
                else j.optInt("enabled", 1) == 1
            // A missing metrics object or key yields NaN, which fromPercent maps to null, so
            // cpu_percent 130 and an absent value are treated the same.
            val cpu: Double? = fromPercent(metrics?.optDouble("cpu_percent", Double.NaN) ?: Double.NaN)
            val memory: Double? = fromPercent(metrics?.optJSONObject("memory")?.optDouble("percent", Double.NaN) ?: Double.NaN)
            val disk: Double? = fromPercent(metrics?.optJSONObject("disk")?.optDouble("percent", Double.NaN) ?: Double.NaN)
            val error: String = fromText(j, "error_message")
            val projects: List<HostSiteProject> =
                (0 until (items?.length() ?: 0)).map { i ->
                    val item: JSONObject = items!!.getJSONObject(i)
                    val domains: JSONArray? = item.optJSONArray("domains")
                    // domains is either an array (joined for display) or a plain string
                    val domainText: String =
                        if (domains == null) item.optString("domains")
                        else (0 until domains.length()).joinToString("、") { n -> domains.optString(n) }
                    HostSiteProject(
                        item.optString("name"),
                        item.optString("path"),
                        domainText,
                        item.optString("id"),
                        if (item.isNull("notes")) "" else item.optString("notes"),
                    )
                }

            // Arguments are positional and must follow the constructor's parameter order.
            return HostServer(
                id,
                num,
                name,
                address,
                port,
                group,
                region,
                parent,
                status,
                checkedAt,
                enabled,
                cpu,
                memory,
                disk,
                error,
                projects,
                fromText(j, "owner_id"),
                fromText(j, "notes"),
                fromText(j, "ssh_user"),
                HostCardSnapshot.from(j),
            )
        }

        /**
         * isNull is true both for an absent key and for JSON null, so either case gives "".
         */
        private fun fromText(obj: JSONObject, key: String): String = if (obj.isNull(key)) "" else obj.optString(key)

        // Keeps only finite values within 0..100; anything else counts as unknown
        private fun fromPercent(value: Double): Double? = if (value.isInfinite() || value.isNaN() || value !in 0.0..100.0) null else value

    }
}
