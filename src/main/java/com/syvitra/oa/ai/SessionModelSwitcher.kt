/*
 * Loads the models that one session may use, switches the session's model, and rechecks switches
 * whose outcome is unknown. open() creates a Scope with a new serial and an identity snapshot. It
 * then reads the instance policy, the engine's models and the session detail on the IO dispatcher,
 * and publishes the result to state. switchTo() posts the choice. When the POST fails with
 * OaException status 0, the choice is remembered in uncertain, and verifyPending() later reads the
 * session back to confirm it. Every coroutine calls current(s) again after its work, so results
 * for a closed or replaced scope, or for a changed identity, are dropped.
 */
package com.syvitra.oa.ai

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONArray

class SessionModelSwitcher(app: Application) : AndroidViewModel(app) {
    private val settings = Settings(app)
    internal val api = Api(settings)
    /**
     * Holds choices whose POST was sent but whose result is unknown, keyed by Scope.key. Entries
     * survive close() and open(), so reopening the same session can still confirm them.
     */
    private val uncertain = LinkedHashMap<String, ModelChoice>()

    internal data class Scope(
        val instance: Int,
        val session: String,
        val identity: Settings.AuthSnapshot,
        val serial: Long,
    ) {
        val path: String
            get() = "/api/session/" + URLEncoder.encode(session, "UTF-8")
        // Built from site, key, instance and session only, with no serial. A pending switch
        // therefore belongs to an identity and session rather than to a single open() call.
        val key: String
            get() = identity.site + "|" + identity.key + "|" + instance + "|" + session
    }

    private var scope: Scope? = null
    /**
     * Both close() and each open() advance it. Two scopes for the same session then differ under
     * data-class equality, and current() rejects the work of an earlier open.
     */
    private var serial = 0L
    val state = mutableStateOf(ModelSwitchState())

    /**
     * True only while s equals the active scope, serial included, and settings still report its
     * identity snapshot as current.
     */
    internal fun current(s: Scope) = scope == s && settings.isCurrent(s.identity)

    fun close() {
        scope = null
        serial += 1
        state.value = ModelSwitchState()
    }

    fun open(instance: Int, session: String) {
        val s = Scope(instance, session, settings.snapshot(), ++serial)
        scope = s
        state.value = ModelSwitchState(loading = true)
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    val policy = api.modelPolicy(instance, s.identity)
                    // Stops the remaining requests once the scope changes. The
                    // IllegalStateException thrown here is then discarded by the current(s) check
                    // after the coroutine's work.
                    check(current(s))
                    val raw = api.engineModels(instance, s.identity)
                    check(current(s))
                    val detail = api.engineAs(s.identity, instance, "GET", s.path) as? JSONObject
                        ?: throw IllegalStateException("会话响应无效")
                    // The choice is null when the detail has no "model" object or ModelChoice.from
                    // rejects it.
                    allowedSessionModels(raw, policy) to detail.optJSONObject("model")?.let(ModelChoice::from)
                }
            }
            if (!current(s)) return@launch
            result.onSuccess { (models, choice) ->
                if (uncertain[s.key] == choice) uncertain.remove(s.key)
                state.value = ModelSwitchState(models = models, current = choice)
            }.onFailure {
                // Keeps the previously shown models and current choice and only ends loading.
                state.value = state.value.copy(loading = false, error = it.message ?: "读取模型失败")
            }
        }
    }

    fun verifyPending(onApplied: (Int, String, ModelChoice) -> Unit) {
        val s = scope ?: return
        // With no pending switch, verification is just a fresh open().
        val expected = uncertain[s.key] ?: run {
            open(s.instance, s.session)
            return
        }
        state.value = state.value.copy(loading = true, error = "正在核验上次切换结果…")
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    check(current(s))
                    (api.engineAs(s.identity, s.instance, "GET", s.path) as JSONObject)
                        .optJSONObject("model")
                        ?.let(ModelChoice::from)
                }
            }
            if (!current(s)) return@launch
            result.onSuccess { actual ->
                if (actual == expected) {
                    uncertain.remove(s.key)
                    state.value = state.value.copy(
                        current = expected,
                        loading = false,
                        uncertain = false,
                        error = "",
                        applied = true
                    )
                    // onApplied fires here only after the read-back confirms the model.
                    onApplied(s.instance, s.session, expected)
                } else {
                    // The pending entry is kept, so a later verification retries the read without
                    // posting again.
                    state.value = state.value.copy(
                        loading = false,
                        uncertain = true,
                        error = "仍未读到目标模型，请稍后重新核验；不会重复提交"
                    )
                }
            }.onFailure {
                state.value = state.value.copy(
                    loading = false,
                    uncertain = true,
                    error = it.message ?: "仍未读到目标模型，请稍后重新核验；不会重复提交"
                )
            }
        }
    }

    fun switchTo(choice: ModelChoice, onApplied: (Int, String, ModelChoice) -> Unit) {
        val s = scope ?: return
        // Rejects calls while loading or saving, so at most one switch runs and none overlaps a
        // load.
        if (!current(s) || state.value.loading || state.value.saving) return
        // The choice must match a listed model by key. A non-blank variant must also appear in
        // that model's variants: "high" passes against ["low","high"], while a blank variant
        // always passes.
        val model = state.value.models.find { ModelChoice.from(it)?.key == choice.key } ?: return
        if (choice.variant.isNotBlank() && choice.variant !in modelVariants(model)) return
        state.value = state.value.copy(saving = true, error = "")
        viewModelScope.launch {
            var requestDispatched = false
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    // The policy is fetched again right before posting, so a model disabled after
                    // the list loaded is refused.
                    if (!api.modelPolicy(s.instance, s.identity).allows(choice)) {
                        throw IllegalStateException("该模型已被实例管理员禁用")
                    }
                    if (!current(s)) throw IllegalStateException("身份或会话已变化")
                    // Set just before the POST, so onFailure can tell a failure before sending
                    // from a failure of the POST itself.
                    requestDispatched = true
                    api.engineAs(
                        s.identity,
                        s.instance,
                        "POST",
                        s.path + "/model",
                        choice.body()
                    )
                }
            }
            // A stale scope changes neither state nor uncertain.
            if (!current(s)) return@launch
            result.onSuccess {
                uncertain.remove(s.key)
                state.value = state.value.copy(
                    current = choice,
                    saving = false,
                    uncertain = false,
                    error = "",
                    applied = true
                )
                onApplied(s.instance, s.session, choice)
            }.onFailure {
                // The request was already sent but failed with status 0, so its outcome is unknown
                if (requestDispatched && (it as? OaException)?.status == 0) {
                    // Lets verifyPending confirm this choice without submitting it again.
                    uncertain[s.key] = choice
                    state.value = state.value.copy(
                        saving = false,
                        uncertain = true,
                        error = "切换请求结果未确认，请重新打开模型列表查看当前状态"
                    )
                } else {
                    // Any other failure is treated as definite, so any older pending entry is
                    // dropped.
                    uncertain.remove(s.key)
                    state.value = state.value.copy(
                        saving = false,
                        uncertain = false,
                        error = it.message ?: "切换失败"
                    )
                }
            }
        }
    }
}

fun compactModelName(record: JSONObject): String {
    // A blank name, or one that optString returns as the text "null", falls back to the id after
    // its last '/'. For example, "p/model-a" gives "model-a".
    val name = record.optString("name").takeIf { it.isNotBlank() && it != "null" }
    return name ?: record.optString("id").substringAfterLast('/')
}

fun modelDisplayName(record: JSONObject, all: List<JSONObject>): String {
    val base = compactModelName(record)
    // Records sharing the short name are de-duplicated by choice key. For example, a second
    // distinct record named "A" becomes "A · 渠道2".
    val rows = all.filter { compactModelName(it) == base }.distinctBy { ModelChoice.from(it)?.key }
    if (rows.size <= 1) return base
    val index = rows.indexOfFirst { ModelChoice.from(it)?.key == ModelChoice.from(record)?.key }
    return "$base · 渠道${index + 1}"
}

/**
 * Wraps the disabled set in an InstanceModelPolicy.
 */
fun allowedSessionModels(rows: JSONArray, disabled: Set<String>): List<JSONObject> =
    allowedSessionModels(rows, InstanceModelPolicy(disabled))

fun allowedSessionModels(rows: JSONArray, policy: InstanceModelPolicy): List<JSONObject> =
    (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
        .filter {
            val choice = ModelChoice.from(it)
            choice != null &&
                it.optBoolean("enabled", true) &&
                it.optString("status") != "deprecated" &&
                policy.allows(choice)
        }
        .sortedWith(compareBy({ it.optString("providerID") }, { it.optString("id") }))

fun modelVariants(model: JSONObject?): List<String> {
    val values = model?.optJSONArray("variants") ?: return emptyList()
    // Each entry may be an object with an "id" or a plain string. Blank values are dropped and
    // duplicates removed, keeping first order.
    return (0 until values.length()).map { index -> values.optJSONObject(index)?.optString("id")
        ?: values.optString(index) }.filter { it.isNotBlank() }.distinct()
}

/**
 * Known effort ids get fixed labels. Other ids use the trimmed name, then the id, then a default
 * label.
 */
fun reasoningLabel(id: String, name: String = ""): String {
    return when (id) {
        "none" -> "无"
        "minimal" -> "最小"
        "thinking" -> "思考"
        "low" -> "低"
        "medium" -> "中"
        "high" -> "高"
        "xhigh" -> "较高"
        "max" -> "最高"
        else -> name.trim().ifBlank { id.ifBlank { "默认" } }
    }
}
