/*
 * Turns a JSON quota payload into a QuotaSnapshot. The from function reads the "pools" object and
 * maps its "openai" and "opencode-go" entries into pools of accounts. Each account carries its
 * quota windows and its credits. from also reads the channels under "direct". Timestamps go
 * through time, and percentages go through the local percent function. Any JSONException or failed
 * require aborts the whole parse rather than dropping one entry.
 */
package com.syvitra.oa.ai.projects

import java.time.Instant
import org.json.JSONObject

data class QuotaSnapshot(
    val generatedAt: Long,
    val cached: Boolean,
    val ttlSeconds: Int,
    val pools: List<QuotaPool>,
    val channels: List<QuotaChannel>,
) {
    companion object {
        /** 解析 ISO-8601 时间为毫秒；解析失败时返回 0。 */
        fun time(value: String): Long =
            runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)

        fun from(data: JSONObject): QuotaSnapshot {
            val poolsJson = data.getJSONObject("pools")
            // optDouble gives NaN when the key is absent or not numeric, so missing values and
            // values outside 0..100 both become null; for example, 120 gives null and 35.5 stays
            // 35.5.
            fun percent(w: JSONObject, key: String): Double? =
                w.optDouble(key, Double.NaN).takeUnless { it.isNaN() || it < 0 || it > 100 }

            // Only these two pool ids are read, in this order; mapNotNull skips an absent one, so
            // the result holds zero to two pools.
            val pools = listOf("openai" to "OpenAI", "opencode-go" to "OpenCode Go").mapNotNull { (id, name) ->
                val raw = poolsJson.optJSONObject(id) ?: return@mapNotNull null
                val accountArray = raw.optJSONArray("accounts")
                // When "accounts" is absent the range is empty, so the !! below never runs on a
                // null array.
                val accounts = (0 until (accountArray?.length() ?: 0)).map {
                    val a = accountArray!!.getJSONObject(it)
                    val accountId = a.getString("id")
                    require(accountId.isNotBlank())
                    // Windows are sorted by ascending length, and a window without
                    // limit_window_seconds gets 0 and sorts first.
                    val windows = a.optJSONObject("windows")?.let { ws ->
                        ws.keys().asSequence().map { key ->
                            val w = ws.getJSONObject(key)
                            QuotaWindow(
                                key, percent(w, "remaining_percent"), percent(w, "used_percent"),
                                time(w.optString("resets_at")), w.optLong("limit_window_seconds"),
                                w.optString("status"),
                            )
                        }.toList()
                    }.orEmpty().sortedBy { it.seconds }
                    // A blank label falls back to the account id. reset_credits_available is read
                    // through toString, so 3 and "3" both give 3, while 2.5 or -1 give null.
                    QuotaAccount(id, accountId, a.optString("label").ifBlank { accountId },
                        a.optBoolean("active"), a.optString("plan"), windows,
                        a.optJSONObject("credits")?.let { c ->
                            QuotaCredits(
                                c.optBoolean("unlimited"), c.optBoolean("has_credits"),
                                c.optString("balance"),
                                c.opt("reset_credits_available")?.toString()?.toIntOrNull()?.takeIf { value -> value >= 0 },
                            )
                        }, a.optString("error"),
                    )
                }
                // Two accounts with equal id fail this require with IllegalArgumentException.
                require(accounts.map { it.id }.distinct().size == accounts.size)
                // Every pool takes the payload's top-level generated_at.
                QuotaPool(id, name, raw.optString("status"), accounts, time(data.optString("generated_at")))
            }

            val channelsJson = poolsJson.optJSONObject("direct")?.optJSONArray("channels")
            // A cache_ttl_seconds value of 5 becomes 15 and 900 becomes 300; if it is absent, the
            // default is 60.
            return QuotaSnapshot(
                generatedAt = time(data.optString("generated_at")), cached = data.optBoolean("cached"),
                ttlSeconds = data.optInt("cache_ttl_seconds", 60).coerceIn(15, 300), pools = pools,
                channels = (0 until (channelsJson?.length() ?: 0)).map {
                    val c = channelsJson!!.getJSONObject(it)
                    val modelsJson = c.optJSONArray("models")
                    QuotaChannel(
                        c.optString("name"),
                        c.optBoolean("enabled"),
                        c.optBoolean("quota_supported"),
                        c.optString("protocol"),
                        c.optString("base_url"),
                        modelsJson?.let { m -> (0 until m.length()).map { i -> m.optString(i) } }.orEmpty(),
                    )
                },
            )
        }
    }
}
