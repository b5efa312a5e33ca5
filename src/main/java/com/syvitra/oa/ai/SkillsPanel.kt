/*
 * Shows a searchable list of an instance's AI skills and folder references. Tapping a row passes a
 * fixed prefix plus the row's name to onInsert. The user can also add or remove references through
 * Api. Loading runs readSkills on the IO dispatcher and applies the returned pair only while
 * settings.isCurrent accepts the snapshot taken before the call. Add and remove rebuild the whole
 * reference list from the JSONArray that Api returns, via loadSkillReferenceSnapshot. All panel
 * state is keyed on instanceId, and the loading and saving flags disable the related buttons while
 * a request runs.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Calls read once and maps each array element, in order, to a SkillReference, so an empty array
 * yields an empty list. getJSONObject throws if an element is not an object, and that exception
 * reaches the caller's runCatching.
 */
internal fun loadSkillReferenceSnapshot(read: () -> JSONArray): List<SkillReference> =
  read().let { array ->
    (0 until array.length()).map { index ->
      val item = array.getJSONObject(index)
      // optString falls back instead of throwing when a key is missing, so an entry without name
      // or path still yields a reference.
      SkillReference(item.optString("name"), item.optString("path"))
    }
  }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SkillsPanel(
  instanceId: Int,
  online: Boolean,
  hasConversation: Boolean,
  onInsert: (String) -> Unit
) {
  val context = LocalContext.current
  val settings = remember { Settings(context) }
  val api = remember { Api(settings) }
  val scope = rememberCoroutineScope()
  // Every remember here is keyed on instanceId, so a new instance starts with empty lists, cleared
  // flags and messages, and a closed dialog.
  var skills by remember(instanceId) { mutableStateOf(emptyList<SkillInfo>()) }
  var references by remember(instanceId) { mutableStateOf(emptyList<SkillReference>()) }
  var loading by remember(instanceId) { mutableStateOf(false) }
  var saving by remember(instanceId) { mutableStateOf(false) }
  var error by remember(instanceId) { mutableStateOf("") }
  var query by remember(instanceId) { mutableStateOf("") }
  var editing by remember(instanceId) { mutableStateOf(false) }
  var name by remember(instanceId) { mutableStateOf("") }
  var path by remember(instanceId) { mutableStateOf("") }
  var formError by remember(instanceId) { mutableStateOf("") }
  // The loading guard makes a refresh or effect restart a no-op while a read is in flight.
  fun load() {
    if (loading) return
    loading = true
    error = ""
    scope.launch {
      // The snapshot is taken before the IO call. Success and error are applied only if
      // settings.isCurrent still accepts it; otherwise the result is dropped and only loading is
      // reset.
      val snapshot = settings.snapshot()
      runCatching { withContext(Dispatchers.IO) { readSkills(online, api, instanceId, snapshot) } }
        .onSuccess { if (settings.isCurrent(snapshot)) { skills = it.first; references = it.second; error = "" } }
        .onFailure { if (settings.isCurrent(snapshot)) error = it.message ?: "技能读取失败，请重试" }
      // This runs after runCatching, so the guard in load is released even when the read throws.
      loading = false
    }
  }
  // Reruns whenever instanceId or online changes, clearing the search before reading.
  LaunchedEffect(instanceId, online) {
    query = ""
    load()
  }
  // Recomputed only when skills or query change. The query is trimmed and lowercased, then matched
  // as a substring of the lowercased name, id or description. For example, " Git " becomes "git"
  // and matches a skill whose id is "github-sync". A blank query returns the full list.
  val filteredSkills = remember(skills, query) {
    val key = query.trim().lowercase()
    if (key.isBlank()) skills else skills.filter {
      it.name.lowercase().contains(key) || it.id.lowercase().contains(key) || it.description.lowercase().contains(key)
    }
  }
  // Uses the same matching as the skill filter, but only on the reference's name and path.
  val filteredRefs = remember(references, query) {
    val key = query.trim().lowercase()
    if (key.isBlank()) references else references.filter {
      it.name.lowercase().contains(key) || it.path.lowercase().contains(key)
    }
  }
  Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      OutlinedTextField(query, { query = it }, Modifier.weight(1f), singleLine = true, label = { Text("搜索技能 / 文件夹") })
      // Clears the fields and the form error before opening, so input from an earlier attempt is
      // not carried into the dialog.
      TextButton({ name = ""; path = ""; formError = ""; editing = true }, enabled = !saving) { Text("添加") }
      TextButton({ load() }, enabled = !loading) { Text("刷新") }
    }
    if (error.isNotBlank()) NoticeCard(error, true)
    Text("点击技能可插入输入框，再补充任务并发送。", Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
    if (hasConversation) Text("请选择可回复的会话后使用技能。", Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
    // The else binds to this offline check, so the loading hint shows only when online and no
    // skills are held yet.
    if (!online) Text("实例离线，连接后可读取技能。", Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
    else if (loading && skills.isEmpty()) Text("正在读取实例技能…", Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
    LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
      // While searching, the header shows matches over total, e.g. "3/12" when 3 of 12 skills
      // match.
      item("skill-count") { Text(if (query.isBlank()) "AI 技能 ${skills.size}" else "AI 技能 ${filteredSkills.size}/${skills.size}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
      // Hidden while loading, so the empty message does not appear during a read.
      if (filteredSkills.isEmpty() && !loading) item("skill-empty") { Text(if (query.isNotBlank()) "没有匹配搜索条件的技能" else "实例暂无已发现技能", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
      // Keys come from the skill id, so ids must be distinct within the list, because LazyColumn
      // requires unique keys.
      items(filteredSkills.size, key = { "skill-${filteredSkills[it].id}" }) { index ->
        val skill = filteredSkills[index]
        // Rows are clickable only when hasConversation is false. A tap sends the fixed prefix, the
        // skill name and a newline.
        Column(Modifier.fillMaxWidth().clickable(enabled = !hasConversation) { onInsert("使用技能 ${skill.name}\n") }.padding(horizontal = 16.dp, vertical = 8.dp)) {
          Text(skill.name, color = colorResource(R.color.action), fontSize = 16.sp, fontWeight = FontWeight.Medium)
          // Builds three status labels from managedByAiriot, exposedToAi and enabled, joined with
          // a middle dot and followed by the source.
          val meta = listOf(if (skill.managedByAiriot) "Acme" else "外部", if (skill.exposedToAi) "AI启用" else "未启用", if (skill.enabled) "系统启用" else "系统禁用").joinToString(" · ")
          Text("$meta - ${skill.source}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
          if (skill.description.isNotBlank()) Text(skill.description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        HorizontalDivider(Modifier.padding(horizontal = 16.dp))
      }
      item("ref-title") { Text("文件夹引用", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
      // Unlike the skill list, this empty text is not suppressed while loading.
      if (filteredRefs.isEmpty()) item("ref-empty") { Text("暂无技能引用：添加时只记录路径，不复制也不会自动安装", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
      // Keyed by path, so two references with the same path would collide as keys.
      items(filteredRefs.size, key = { "ref-${filteredRefs[it].path}" }) { index ->
        val reference = filteredRefs[index]
        // Inserts the same text shape as the skill rows, using the reference name.
        Row(Modifier.fillMaxWidth().clickable(enabled = !hasConversation) { onInsert("使用技能 ${reference.name}\n") }.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
          Column(Modifier.weight(1f)) {
            Text(reference.name, color = colorResource(R.color.action), fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(reference.path, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
          }
          // Sends only the path, then replaces the whole list with what Api returns rather than
          // deleting the row locally. A failure goes to the panel-level error, not to formError.
          TextButton({
            saving = true
            scope.launch {
              runCatching { withContext(Dispatchers.IO) { loadSkillReferenceSnapshot { api.removeSkillReference(instanceId, reference.path) } } }
                .onSuccess { references = it }
                .onFailure { error = it.message ?: "移除引用失败" }
              // Cleared after either outcome, so every button gated on saving becomes enabled
              // again.
              saving = false
            }
          }, enabled = !saving) { Text("移除") }
        }
        HorizontalDivider(Modifier.padding(horizontal = 16.dp))
      }
    }
  }
  // While saving, neither an outside tap nor the cancel button closes the dialog, so a pending add
  // cannot lose its result.
  if (editing) AlertDialog(
    onDismissRequest = { if (!saving) editing = false },
    title = { Text("添加 AI 技能引用") },
    text = { Column { if (formError.isNotBlank()) NoticeCard(formError, true); OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("技能名称") }); OutlinedTextField(path, { path = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("文件夹路径") }); Text("填写当前AI实例中的绝对路径，文件夹内应有 SKILL.md。保存的是你在此实例的技能引用，不会复制文件或自动安装；发送后由AI读取。移除引用不会删除技能文件。", Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp) } },
    confirmButton = { TextButton({
      // Both values are trimmed before validation and sending. If either is empty after trimming,
      // only formError is set and no request is made.
      val nextName = name.trim()
      val nextPath = path.trim()
      if (nextName.isEmpty() || nextPath.isEmpty()) formError = "技能名称与文件夹路径都必须填写" else {
        saving = true
        formError = ""
        scope.launch {
          // On success the returned list replaces references, the dialog closes and the panel
          // error is cleared. On failure the dialog stays open and shows the message in formError.
          runCatching { withContext(Dispatchers.IO) { loadSkillReferenceSnapshot { api.addSkillReference(instanceId, nextName, nextPath) } } }
            .onSuccess { references = it; editing = false; error = "" }
            .onFailure { formError = it.message ?: "添加失败" }
          saving = false
        }
      }
    }, enabled = !saving) { Text("保存") } },
    dismissButton = { TextButton({ editing = false }, enabled = !saving) { Text("取消") } }
  )
}
