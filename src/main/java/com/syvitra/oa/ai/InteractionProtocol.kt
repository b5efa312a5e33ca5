/*
 * Turns JSON interaction payloads into permission requests and pending forms, then supports
 * answering a form. defaults seeds one answer per field, visible and complete check answers
 * against each field's schema, and answerBody wraps the answers for sending. The functions hold no
 * state, so callers keep the answer map and pass it back on each call.
 */
package com.syvitra.oa.ai

import org.json.JSONArray
import org.json.JSONObject

object InteractionProtocol {
    fun permission(o: JSONObject, session: String): PermissionRequest {
        // Patterns win over resources, and if neither array exists the list is empty; blank
        // entries are dropped below.
        val arr = o.optJSONArray("patterns") ?: o.optJSONArray("resources") ?: JSONArray()
        // A blank permission falls back to action, then to a fixed label; a blank message falls
        // back to description.
        return PermissionRequest(o.optString("id"), session, o.optString("permission").ifBlank { o.optString("action", "执行请求") }, o.optString("message").ifBlank { o.optString("description") }, (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() })
    }

    fun form(o: JSONObject, session: String): PendingForm {
        val fields = o.optJSONArray("fields") ?: JSONArray()
        return PendingForm(o.optString("id"), session, o.optString("title").ifBlank { "AI 助手需要确认" }, (0 until fields.length()).mapNotNull { i ->
            val f = fields.optJSONObject(i) ?: return@mapNotNull null
            val arr = f.optJSONArray("options") ?: JSONArray()
            // The label falls back to title, then to key, and a missing type reads as text.
            FormField(f.optString("key"), f.optString("label").ifBlank { f.optString("title").ifBlank { f.optString("key") } }, f.optString("type", "text"), f.optBoolean("required"), f.optString("placeholder"), f.optString("description"), (0 until arr.length()).map {
                val op = arr.optJSONObject(it)
                // A bare string option serves as both value and label with no description, so
                // "red" gives value "red" and label "red".
                if (op == null) arr.optString(it).let { v -> FormOption(v, v, "") } else FormOption(op.optString("value"), op.optString("label").ifBlank { op.optString("value") }, op.optString("description"))
            }, f.opt("default").takeIf { it != JSONObject.NULL }, f)
        })
    }

    fun defaults(form: PendingForm): Map<String, Any?> = form.fields.associate { field ->
        field.key to when (val d = field.defaultValue) {
            is JSONArray -> (0 until d.length()).map { d.optString(it) }
            // A JSON null default was already turned into null during parsing, so it also gets
            // these type-based empty values.
            null -> if (field.type == "boolean") false else if (field.type == "multiselect") emptyList<String>() else ""
            else -> d
        }
    }

    // A field is shown only if every "when" rule matches the current answers ("neq" inverts a rule).
    fun visible(field: FormField, answers: Map<String, Any?>): Boolean {
        val s = field.schema
        if (s.optBoolean("hidden")) return false
        val rules = s.optJSONArray("when") ?: return true
        return (0 until rules.length()).all { i ->
            val r = rules.getJSONObject(i)
            // Both sides are compared as strings, so an answer of 3 matches a rule value of "3"; a
            // missing answer only matches a rule with no value.
            val actual = answers[r.optString("key")]?.toString()
            val expected = r.opt("value")?.toString()
            val same = actual == expected
            if (r.optString("op") == "neq") !same else same
        }
    }

    // Visible fields must be filled when required; numeric fields must parse and respect type and bounds.
    fun complete(form: PendingForm, answers: Map<String, Any?>): Boolean = form.fields.filter { visible(it, answers) }.all { field ->
        val value = answers[field.key]
        // A false boolean counts as filled.
        val empty = value == null || (if (value is List<*>) value.isEmpty() else value is String && value.isBlank())
        if (empty) return@all !field.required
        if (field.type !in setOf("integer", "number")) return@all true
        // Text that does not parse as a number fails the form even when the field is optional.
        val number = value.toString().toDoubleOrNull() ?: return@all false
        // With integer type, minimum 1 and maximum 10, "4" passes, "4.5" fails the whole-number
        // check and "12" exceeds the maximum.
        number.isFinite() && (field.type != "integer" || number % 1 == 0.0) && (!field.schema.has("minimum") || number >= field.schema.optDouble("minimum")) && (!field.schema.has("maximum") || number <= field.schema.optDouble("maximum"))
    }

    fun answerBody(answers: Map<String, Any?>): JSONObject {
        val value = JSONObject()
        answers.forEach { (key, answer) ->
            value.put(key, if (answer is List<*>) JSONArray(answer) else answer)
        }
        // The result has the shape {"answer": {key: value, ...}}.
        return JSONObject().put("answer", value)
    }
}
