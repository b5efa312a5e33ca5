/*
 * Turns JSON message arrays into ChatMessage lists for display. projectServerCache rewrites stored
 * rows into raw message objects in the same order, then passes them to project, which is the only
 * place that builds ChatMessage values. Each user item becomes its own message. An assistant item
 * collects text, tool names, tools that are still running and images. It is merged into the
 * previous message when that message is from the assistant and uses an equal model.
 */
package com.syvitra.oa.ai

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object MessageProjector {
    /**
     * Returns null when there is no "tokens" object, so callers can keep earlier usage. Missing
     * counts and a missing "cache" object become 0.
     */
    private fun JSONObject.tokensOf() = optJSONObject("tokens")?.let { t ->
        val cache = t.optJSONObject("cache")
        TokenUsage(t.optLong("input"), t.optLong("output"), t.optLong("reasoning"), cache?.optLong("read") ?: 0L, cache?.optLong("write") ?: 0L)
    }

    /**
     * Reads "info" when the message is wrapped in it. "type" wins over "role", so
     * {"info":{"role":"user"}} gives "user".
     */
    private fun JSONObject.rawRole(): String = (optJSONObject("info") ?: this).let {
        it.optString("type").ifBlank { it.optString("role") }
    }

    // Rows whose raw message has the row's own user/assistant role replay that raw
    // message (with id, type and time filled in from the row); every other row is
    // rebuilt from its text and tool summary.
    @Throws(JSONException::class)
    fun projectServerCache(rows: JSONArray): List<ChatMessage> {
        // Entries are added in row order, so the "user-$i" and "assistant-$i" ids that project
        // falls back to use positions in this array, not in rows.
        val raws = JSONArray()
        for (i in 0 until rows.length()) {
            // Entries that are not objects are skipped without adding anything.
            val row = rows.optJSONObject(i) ?: continue
            val role = row.optString("role")
            val raw = row.optJSONObject("raw")
            // A raw message whose own role differs from the row's role is ignored, and the row is
            // rebuilt below.
            if (raw != null && role in setOf("user", "assistant") && raw.rawRole() == role) {
                // The copy is made by parsing the string form, so filling in fields below never
                // changes the caller's rows.
                val copy = JSONObject(raw.toString())
                // Fields are written where project reads them: inside "info" when present,
                // otherwise on the top level.
                val info = copy.optJSONObject("info") ?: copy
                // Only blank values are filled; ids already in the raw message are kept.
                if (info.optString("id").isBlank()) info.put("id", row.optString("id"))
                if (info.optString("type").isBlank()) info.put("type", role)
                if (info.optJSONObject("time") == null && row.has("created_at")) {
                    info.put("time", JSONObject().put("created", row.opt("created_at")))
                }
                raws.put(copy)
                continue
            }
            // Rows with any other role are still added with only id, type, model and time, and
            // project then skips them.
            val face = JSONObject().put("id", row.optString("id")).put("type", role)
                .put("model", row.optJSONObject("model"))
                .put("time", JSONObject().put("created", row.opt("created_at")))
            when (role) {
                "user" -> face.put("text", row.optString("text"))
                "assistant" -> {
                    val content = JSONArray()
                    // Blank text adds no text part.
                    row.optString("text").ifBlank { null }?.let {
                        content.put(JSONObject().put("type", "text").put("text", it))
                    }
                    // tool_summary holds items in the form "name:status" separated by ';'. For
                    // example, "read:completed; bash:running; grep" gives read/completed,
                    // bash/running and grep/completed, because an item without a colon takes the
                    // default status.
                    row.optString("tool_summary").split(';').map { it.trim() }.filter { it.isNotBlank() }.forEach { item ->
                        val name = item.substringBefore(':').trim()
                        val status = item.substringAfter(':', "completed").trim()
                        // Items with no name, such as ":running", are dropped.
                        if (name.isNotBlank()) content.put(JSONObject().put("type", "tool").put("name", name)
                            .put("state", JSONObject().put("status", status)))
                    }
                    face.put("content", content)
                }
            }
            raws.put(face)
        }
        return project(raws)
    }

    /**
     * The assistant merge step reads and replaces the last message of the list being built, so the
     * result depends on item order.
     */
    fun project(raw: JSONArray): List<ChatMessage> = buildList {
        for (i in 0 until raw.length()) {
            val item = raw.optJSONObject(i) ?: continue
            val m = item.optJSONObject("info") ?: item
            val role = m.optString("type").ifBlank { m.optString("role") }
            if (role == "user") {
                // "text" wins over "textJoined", and the result is trimmed.
                val text = m.optString("text").ifBlank { m.optString("textJoined") }.trim()
                // Each source entry is either an object with "uri" or "url", or a plain string. A
                // result is kept only if it starts with "data:image/" (in any case), and
                // duplicates are removed.
                val images = listOfNotNull(m.optJSONArray("images"), m.optJSONArray("attachments"), item.optJSONArray("parts"))
                    .flatMap { source -> (0 until source.length()).map { index ->
                        val value = source.optJSONObject(index)
                        conversationImageSource(value?.optString("uri")?.takeIf { it.isNotBlank() } ?: value?.optString("url") ?: source.opt(index) as? String ?: "")
                    } }
                    .filterNotNull().filter { it.startsWith("data:image/", ignoreCase = true) }.distinct()
                // A user message with no text and no images is skipped. User messages are never
                // merged, and they end any run of assistant merging.
                if (text.isNotEmpty() || images.isNotEmpty()) add(ChatMessage(m.optString("id").ifBlank { "user-$i" }, "user", text,
                    emptyList(), images, m.optJSONObject("time")?.opt("created").normalizeEpochMillis(),
                    model = m.optJSONObject("model")?.let(ModelChoice::from)))
            } else if (role == "assistant") {
                // Prefer the `content` list, fall back to `parts`, then to empty.
                val content = m.optJSONArray("content") ?: item.optJSONArray("parts") ?: JSONArray()
                val text = ArrayList<String>(); val tools = ArrayList<String>()
                val activeTools = ArrayList<String>(); val images = ArrayList<String>()
                for (j in 0 until content.length()) {
                    val part = content.optJSONObject(j) ?: continue
                    when (part.optString("type")) {
                        "text" -> part.optString("text").trim().takeIf { it.isNotEmpty() }?.let(text::add)
                        "tool" -> {
                            part.optString("name").takeIf { it.isNotBlank() }?.let(tools::add)
                            // A "running" or "pending" status marks the tool as active. Other
                            // statuses leave it only in tools.
                            if (part.optJSONObject("state")?.optString("status") in setOf("running", "pending")) {
                                part.optString("name").takeIf { it.isNotBlank() }?.let(activeTools::add)
                            }
                            // A generated image arrives as a "file" part nested in the
                            // tool's state.content.
                            val nested = part.optJSONObject("state")?.opt("content")
                            // state.content may be an array, a single object or absent, so it is
                            // turned into an array first.
                            val body = when (nested) {
                                is JSONArray -> nested
                                is JSONObject -> JSONArray().put(nested)
                                else -> JSONArray()
                            }
                            for (k in 0 until body.length()) {
                                val file = body.optJSONObject(k) ?: continue
                                if (file.optString("type") != "file") continue
                                conversationImageSource(file.optString("uri").ifBlank { file.optString("url") })?.let(images::add)
                            }
                        }
                        // An image can also arrive as a top-level file part.
                        "file" -> conversationImageSource(part.optString("uri").ifBlank { part.optString("url") })?.let(images::add)
                    }
                }
                // Pick image sources out of markdown links in the text parts.
                text.forEach { part ->
                    Regex("!?\\[[^\\]]*\\]\\(([^)]+)\\)").findAll(part).forEach { match ->
                        conversationImageSource(match.groupValues[1])?.let(images::add)
                    }
                }
                // An item that adds nothing produces no message and does not break a merge run.
                if (text.isNotEmpty() || tools.isNotEmpty() || images.isNotEmpty()) {
                    val last = lastOrNull()
                    val model = m.optJSONObject("model")?.let(ModelChoice::from)
                    // Models are compared with ==, so two items that both have no model also
                    // merge.
                    if (last?.role == "assistant" && last.model == model) {
                        val index = lastIndex
                        // The merged message keeps the first item's id and creation time. Text
                        // parts are joined with blank lines, and tools and images are appended
                        // without duplicates. A tool named again here loses its earlier active
                        // state, so if "bash" was active and now appears as completed, activeTools
                        // becomes empty. latestToolMessageId changes only when this item has
                        // tools. Tokens keep the earlier value when this item has none.
                        this[index] = last.copy(
                            text = listOf(last.text, text.joinToString("\n\n")).filter { it.isNotBlank() }.joinToString("\n\n"),
                            tools = (last.tools + tools).distinct(),
                            images = (last.images + images).distinct(),
                            activeTools = (last.activeTools.filterNot { it in tools } + activeTools).distinct(),
                            latestToolMessageId = if (tools.isNotEmpty()) m.optString("id") else last.latestToolMessageId,
                            latestEventAt = (m.optJSONObject("time")?.opt("completed") ?: m.optJSONObject("time")?.opt("created")).normalizeEpochMillis(),
                            tokens = m.tokensOf() ?: last.tokens)
                    } else add(ChatMessage(m.optString("id").ifBlank { "assistant-$i" }, "assistant", text.joinToString("\n\n"), tools.distinct(),
                        images.distinct(),
                        m.optJSONObject("time")?.opt("created").normalizeEpochMillis(), model = model, activeTools = activeTools.distinct(),
                        latestToolMessageId = if (tools.isNotEmpty()) m.optString("id") else "", latestEventAt = (m.optJSONObject("time")?.opt("completed")
                            ?: m.optJSONObject("time")?.opt("created")).normalizeEpochMillis(), tokens = m.tokensOf()))
                }
            }
        }
    }
}
