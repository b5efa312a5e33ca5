/*
 * Shows a full-screen prompt-template library driven by a PromptLibraryController: a searchable
 * list of templates that can be filtered by group, plus dialogs to load a template into the
 * session, edit templates and groups, reorder, delete, clear commands and move a template to
 * another owner's library. Which page or dialog is open is kept in remembered local state in
 * PromptLibraryScreen. Each library edit here builds a copy of c.library and passes it to c.save,
 * sometimes with a callback that closes the open editor. PromptEditor and PromptGroupEditor work
 * on a private copy that reaches c.save only when their save button is pressed.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.UUID

/**
 * Draws the main list page and then, for each non-null or true state variable, the page or dialog
 * that variable opens. Only the values keyed on c.owner are reset when the owner changes; search,
 * copy and transfer state carry over.
 */
@Composable
fun PromptLibraryScreen(c: PromptLibraryController, onClose: () -> Unit) {
    var search by remember { mutableStateOf("") }
    // An empty set means no group filter, and the empty-string id stands for ungrouped templates.
    // Keying on c.owner clears the filter and any open editor when another owner is selected.
    var visibleGroups by remember(c.owner) { mutableStateOf(emptySet<String>()) }
    var editor by remember(c.owner) { mutableStateOf<PromptTemplate?>(null) }
    var groupEditor by remember(c.owner) { mutableStateOf<List<PromptGroup>?>(null) }
    // The template whose action dialog is open; setting it to null closes the dialog.
    var actions by remember { mutableStateOf<PromptTemplate?>(null) }
    var deleting by remember { mutableStateOf<PromptTemplate?>(null) }
    var ownerMenu by remember { mutableStateOf(false) }
    // The next three values hold the transfer target while the transfer dialog is open. They are
    // reset each time the transfer action is chosen.
    var transfer by remember { mutableStateOf<PromptTemplate?>(null) }
    var transferOwner by remember { mutableStateOf<Int?>(null) }
    var transferGroup by remember { mutableStateOf("") }
    var transferSelect by remember { mutableStateOf(false) }
    var groupSelect by remember { mutableStateOf(false) }
    // Pairs the template with a method string that picks the label and which load path is used
    // when the user confirms.
    var inserting by remember { mutableStateOf<Pair<PromptTemplate, String>?>(null) }
    var clearing by remember { mutableStateOf(false) }
    // Id of the last template copied to the clipboard. Only that template shows the copied label,
    // and the value is never reset, so the label stays until another template is copied.
    var copied by remember { mutableStateOf("") }
    val clipboard = LocalClipboardManager.current
    // Opens a second confirmation before a "replace" load runs. It is only read inside the
    // inserting page.
    var replacing by remember { mutableStateOf(false) }
    val library = c.library
    // Templates whose title or any step matches the search, case-insensitively
    val shown = remember(library, search) {
        library?.templates.orEmpty().filter {
            // An empty search matches every template, because contains("") is always true.
            it.title.contains(search, true) || it.steps.any { step -> step.contains(search, true) }
        }
    }
    // Keyed on the controller instance, so refresh runs once per controller and not on every
    // recomposition.
    LaunchedEffect(c) { c.refresh() }

    PromptPage("提示词", onClose) {
        OutlinedTextField(
            search,
            { search = it },
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            label = { Text("搜索") },
            singleLine = true,
        )
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            Arrangement.spacedBy(8.dp),
            Alignment.CenterVertically,
        ) {
            // Clearing the set shows all templates. The label is bold only while no filter is
            // active.
            TextButton({ visibleGroups = emptySet() }) {
                Text("全部", fontWeight = if (visibleGroups.isEmpty()) FontWeight.SemiBold else FontWeight.Normal)
            }
            (listOf("" to "未分组") + library?.groups.orEmpty().map { it.id to it.name }).forEach { (id, name) ->
                TextButton({
                    // Toggles one id, so several groups can be shown together. For example {"",
                    // g1} shows ungrouped templates plus those in g1.
                    visibleGroups = if (id in visibleGroups) {
                        visibleGroups - id
                    } else {
                        visibleGroups + id
                    }
                }) {
                    Text(
                        name,
                        fontWeight = if (id in visibleGroups) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // weight(1f) gives the list all the height left over, so the bottom toolbar and error text
        // stay visible.
        LazyColumn(Modifier.weight(1f)) {
            // The group filter is applied after the search. With visibleGroups empty, every search
            // result is listed.
            items(shown.filter { visibleGroups.isEmpty() || it.group in visibleGroups }) { template ->
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        Arrangement.SpaceBetween,
                        Alignment.CenterVertically,
                    ) {
                        // Tapping the title opens the action dialog for this template rather than
                        // loading it.
                        TextButton({ actions = template }, Modifier.weight(1f)) {
                            Text(
                                template.title,
                                Modifier.fillMaxWidth(),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Start,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Text(
                            "${template.steps.size}步",
                            fontSize = 15.sp,
                        )
                    }
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The method strings "append", "insert" and "replace" select the button
                        // label below; c.load takes "replace", and "queue" for the other two.
                        TextButton({ inserting = template to "append" }) { Text("并入末尾") }
                        TextButton({ inserting = template to "insert" }) {
                            Text("逐步插入")
                        }
                        TextButton({ inserting = template to "replace" }) {
                            Text("覆盖会话")
                        }
                        // Copying is offered only for single-step templates, so single() cannot
                        // throw here.
                        if (template.steps.size == 1) {
                            TextButton({
                                clipboard.setText(AnnotatedString(template.steps.single()))
                                copied = template.id
                            }) { Text(if (copied == template.id) "已复制" else "复制内容") }
                        }
                    }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            Arrangement.spacedBy(8.dp),
            Alignment.CenterVertically,
        ) {
            // The owner switcher is hidden when there are no owners. Its label is the display name
            // paired with c.owner, or a fallback when c.owner is not in the list.
            if (c.owners.isNotEmpty()) {
                TextButton({ ownerMenu = true }, enabled = !c.busy) {
                    Text(c.owners.firstOrNull { it.first == c.owner }?.second ?: "成员模板")
                }
            }
            TextButton(
                {
                    // A new template gets a fresh UUID, so saving it appends rather than replaces.
                    // Its one empty step gives the editor a first field, and Save stays disabled
                    // until that step and the title are filled in.
                    editor = PromptTemplate(
                        id = UUID.randomUUID().toString(),
                        title = "",
                        group = "",
                        steps = listOf(""),
                    )
                },
                enabled = c.canEdit,
            ) { Text("新建") }
            TextButton(
                { visibleGroups = emptySet(); groupEditor = library?.groups.orEmpty() },
                enabled = c.canEdit,
            ) { Text("分组") }
            TextButton({ clearing = true }, enabled = !c.blocked) { Text("清空命令") }
        }
        // Errors from the controller are shown only when they are not blank.
        c.error.takeIf(String::isNotBlank)?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
        }
        if (c.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    }

    // The chosen owner id goes to c.selectOwner. That changes c.owner, which resets the
    // owner-keyed state above.
    if (ownerMenu) {
        PromptChoice(
            "成员模板",
            c.owners,
            {
                c.selectOwner(it)
                ownerMenu = false
            },
            { ownerMenu = false },
        )
    }
    // The page lists every step with a model picker. The chosen models are written into a local
    // copy of the template, not into the library.
    inserting?.let { (template, method) ->
        var selected by remember(template.id) { mutableStateOf(template) }
        // Closing is ignored while c.busy is true, so the page cannot be dismissed mid-operation.
        PromptPage("使用提示词", { if (!c.busy) inserting = null }) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                Text(template.title, fontSize = 18.sp)
                template.steps.forEachIndexed { index, step ->
                    Text(
                        "第 ${index + 1} 步：$step",
                        Modifier.padding(top = 12.dp),
                        fontSize = 15.sp,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Each pick replaces selected with a copy whose stepModels entry for this
                    // index is changed. That copy is what c.load receives.
                    StepModelField(selected, index, c.modelOptions, !c.blocked) { selected = it }
                }
                if (c.error.isNotBlank()) {
                    Text(c.error, color = MaterialTheme.colorScheme.error)
                }
                if (c.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            Button(
                {
                    // Replacing goes through the confirmation dialog first. The other two methods
                    // load straight away and close the page.
                    if (method == "replace") replacing = true
                    else {
                        c.load(selected, "queue")
                        inserting = null
                    }
                },
                Modifier.fillMaxWidth(),
                enabled = !c.blocked,
            ) {
                Text(
                    when (method) {
                        "replace" -> "覆盖当前会话"
                        "insert" -> "逐步插入"
                        else -> "并入末尾"
                    },
                )
            }
        }
        // Drawn inside the inserting block, so it only appears over the use page for a "replace"
        // template.
        if (replacing) AlertDialog(
            { replacing = false },
            {
                TextButton(
                    {
                        replacing = false
                        // Here method is always "replace", because replacing is only set true on
                        // that path.
                        c.load(selected, method)
                        // Clearing inserting also removes this dialog, since it is composed inside
                        // the inserting block.
                        inserting = null
                    },
                    enabled = !c.blocked,
                ) {
                    Text("覆盖")
                }
            },
            dismissButton = { TextButton({ replacing = false }) { Text("取消") } },
            title = { Text("替换命令面板和草稿") },
            text = { Text("清空当前未优化命令。命令守卫会先评估完整替换结果，支持撤销。") },
        )
    }
    // Clearing calls c.load with no template and the "clear" method. The flag is reset before the
    // call, so the dialog closes at once.
    if (clearing) AlertDialog(
        { clearing = false },
        {
            TextButton(
                {
                    clearing = false
                    c.load(null, "clear")
                },
                enabled = !c.blocked,
            ) { Text("清空") }
        },
        dismissButton = { TextButton({ clearing = false }) { Text("取消") } },
        title = { Text("清空命令") },
        text = { Text("清空命令面板、草稿、预览和本会话撤销记录，会话本身保留。") },
    )

    // The editor opens for a new template, an existing one, or a copy with a new id. readModels
    // runs each time the editor shows a different template id.
    editor?.let { template ->
        LaunchedEffect(template.id) { c.readModels() }
        PromptEditor(
            template,
            c.library?.groups.orEmpty(),
            c.blocked,
            c.error,
            c.modelOptions,
            { if (!c.busy) editor = null },
            { next ->
                val current = c.library ?: return@PromptEditor
                c.save(
                    current.copy(
                        templates = if (current.templates.any { it.id == next.id }) {
                            current.templates.map {
                                if (it.id == next.id) {
                                    next
                                } else {
                                    it
                                }
                            }
                        } else {
                            current.templates + next
                        },
                    ),
                ) {
                    // The callback clears editor and closes the page. Whether and when it runs is
                    // up to c.save.
                    editor = null
                }
            },
        )
    }
    // The group editor receives the current groups as a plain list. Its edits stay local until
    // saved.
    groupEditor?.let { groups ->
        PromptGroupEditor(
            groups,
            c.blocked,
            c.error,
            { if (!c.busy) groupEditor = null },
            { saved ->
                val current = c.library ?: return@PromptGroupEditor
                model@ Unit
                // The saved group list replaces the old one wholesale. Templates still pointing at
                // a removed group id fall back to ungrouped.
                c.save(
                    current.copy(
                        templates = current.templates.map { template ->
                            if (template.group.isBlank() || saved.any { it.id == template.group }) {
                                template
                            } else {
                                template.copy(group = "")
                            }
                        },
                        groups = saved,
                    ),
                ) {
                    groupEditor = null
                }
            },
        )
    }
    // The action dialog shows the steps and the actions allowed for this user. Edit, copy, reorder
    // and delete need c.canEdit; transfer needs c.admin.
    actions?.let { template ->
        AlertDialog(
            { actions = null },
            { TextButton({ actions = null }) { Text("关闭") } },
            title = { Text(template.title) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Steps are joined with blank lines and cut at eight lines, so long templates
                    // stay readable inside the dialog.
                    Text(
                        template.steps.joinToString("\n\n"),
                        fontSize = 15.sp,
                        maxLines = 8,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (template.steps.size == 1) {
                        TextButton({
                            clipboard.setText(AnnotatedString(template.steps.single()))
                            copied = template.id
                        }) { Text(if (copied == template.id) "已复制" else "复制内容") }
                    }
                    if (c.canEdit) {
                        // Editing keeps the template's id, so the editor's save replaces it in
                        // place.
                        TextButton({
                            actions = null
                            editor = template
                        }) { Text("编辑") }
                        TextButton({
                            actions = null
                            // The copy gets a new UUID so it is saved as a new template. The first
                            // 70 characters of the title are kept before the copy suffix is added.
                            editor = template.copy(
                                id = UUID.randomUUID().toString(),
                                title = template.title.take(70) + "（副本）",
                            )
                        }) { Text("创建副本") }
                        // Offset -1 moves the template earlier and +1 later, only among templates
                        // in the same group.
                        listOf("上移" to -1, "下移" to 1).forEach { (label, offset) ->
                            TextButton({
                                val current = c.library ?: return@TextButton
                                // Swap with the neighbouring template of the same group
                                val siblings = current.templates.filter { it.group == template.group }
                                // Example: siblings [A, B, C] with B and offset -1 give index 0,
                                // so A. B and A then swap places in the full list. At either end
                                // getOrNull returns null, nothing is saved and the dialog stays
                                // open.
                                val other = siblings.getOrNull(siblings.indexOf(template) + offset)
                                    ?: return@TextButton
                                c.save(
                                    current.copy(
                                        templates = current.templates.map {
                                            // The swap is done by id over the whole list, so
                                            // templates of other groups keep their positions.
                                            when (it.id) {
                                                template.id -> other
                                                other.id -> template
                                                else -> it
                                            }
                                        },
                                    ),
                                )
                                // Here c.save gets no callback, so the dialog closes straight
                                // after the save is requested.
                                actions = null
                            }) { Text(label) }
                        }
                        TextButton({
                            actions = null
                            // Deleting goes through a confirmation dialog rather than saving at
                            // once.
                            deleting = template
                        }) { Text("删除") }
                    }
                    if (c.admin) {
                        TextButton({
                            actions = null
                            // Starts a transfer with no target owner and the ungrouped target
                            // group, clearing any earlier choice.
                            transfer = template
                            transferOwner = null
                            transferGroup = ""
                        }) { Text("转移") }
                    }
                }
            },
        )
    }
    // Confirming needs a target owner and a loaded c.transferLibrary. The target group defaults to
    // ungrouped.
    transfer?.let { template ->
        AlertDialog(
            { if (!c.busy) transfer = null },
            {
                TextButton(
                    {
                        // The null check on transferOwner guards the call even though the button
                        // is already disabled without an owner.
                        transferOwner?.let { owner ->
                            c.transfer(template, owner, transferGroup) { transfer = null }
                        }
                    },
                    enabled = !c.blocked && transferOwner != null && c.transferLibrary != null,
                ) { Text("确认转移") }
            },
            dismissButton = {
                TextButton({ transfer = null }, enabled = !c.busy) { Text("取消") }
            },
            title = { Text("转移模板") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(template.title)
                    TextButton({ transferSelect = true }, enabled = !c.blocked) {
                        // Shows the display name of the chosen target, or a prompt to pick one
                        // while none is chosen.
                        Text(c.transferTargets.firstOrNull { it.first == transferOwner }?.second ?: "选择目标模板库")
                    }
                    TextButton(
                        { groupSelect = true },
                        enabled = !c.blocked && transferOwner != null && c.transferLibrary != null,
                    ) {
                        // The group label is looked up in the target library. An empty or unknown
                        // id shows as ungrouped.
                        Text(c.transferLibrary?.groups?.firstOrNull { it.id == transferGroup }?.name ?: "未分组")
                    }
                    c.error.takeIf(String::isNotBlank)?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, fontSize = 15.sp)
                    }
                    // The retry button appears only while c.pending is set, and it calls c.verify.
                    if (c.pending != null) {
                        TextButton(c::verify, enabled = !c.busy) { Text("重试") }
                    }
                }
            },
        )
    }
    // The current owner is left out of the targets, so a template cannot be transferred to the
    // library it is already in.
    if (transferSelect) {
        PromptChoice(
            "目标模板库",
            c.transferTargets.filter { it.first != c.owner },
            {
                transferOwner = it
                // The group is reset because group ids from another target library may not exist
                // in the new one. The new target's library is then requested with
                // c.prepareTransfer.
                transferGroup = ""
                transferSelect = false
                c.prepareTransfer(it)
            },
            { transferSelect = false },
        )
    }
    // Target groups come from c.transferLibrary, with the ungrouped "" entry first.
    if (groupSelect) {
        PromptChoice(
            "目标分组",
            listOf("" to "未分组") + c.transferLibrary?.groups.orEmpty().map { it.id to it.name },
            {
                transferGroup = it
                groupSelect = false
            },
            { groupSelect = false },
        )
    }
    // Confirming removes the template by id from a copy of the library. If c.library is null
    // nothing is saved, but the dialog still closes.
    deleting?.let {
        AlertDialog(
            { deleting = null },
            {
                TextButton(
                    {
                        c.library?.let { current ->
                            c.save(
                                current.copy(
                                    templates = current.templates.filter { item -> item.id != it.id },
                                ),
                            )
                        }
                        deleting = null
                    },
                ) { Text("删除") }
            },
            dismissButton = { TextButton({ deleting = null }) { Text("取消") } },
            title = { Text("删除模板") },
            text = { Text("删除“${it.title}”？已经入队的命令保留。") },
        )
    }
}

/**
 * Wraps content in a full-screen dialog with a centred title bar. usePlatformDefaultWidth = false
 * lets the surface fill the window width. The padding keeps content clear of the system bars and
 * the keyboard. Content runs in ColumnScope, so callers can use weight to split the space left
 * below the bar.
 */
@Composable
fun PromptPage(title: String, close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(
        close,
        DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column(
                Modifier.fillMaxSize()
                    .systemBarsPadding()
                    .imePadding(),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    Arrangement.Start,
                    Alignment.CenterVertically,
                ) {
                    TextButton(close) { Text("返回") }
                    Spacer(Modifier.weight(1f))
                    Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    // A disabled copy of the back button on the right balances the one on the
                    // left. With equal-weight spacers on both sides, this keeps the title centred.
                    TextButton({}, Modifier.padding(end = 4.dp), enabled = false) {
                        Text("返回")
                    }
                }
                content()
            }
        }
    }
}

/**
 * A searchable single-choice dialog over (value, label) pairs. Filtering is case-insensitive on
 * the label only. Tapping an entry passes its value to selected, and the caller is responsible for
 * closing the dialog. The list is capped at 320dp tall and scrolls beyond that.
 */
@Composable
fun <T> PromptChoice(
    title: String,
    options: List<Pair<T, String>>,
    selected: (T) -> Unit,
    close: () -> Unit,
) {
    // The query is local to this dialog, so it starts empty each time the dialog is opened again.
    var query by remember { mutableStateOf("") }
    AlertDialog(
        close,
        { TextButton(close) { Text("取消") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    query,
                    { query = it },
                    label = { Text("搜索") },
                    singleLine = true,
                )
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    items(
                        options.filter {
                            it.second.contains(
                                query,
                                true,
                            )
                        },
                    ) {
                        TextButton(
                            { selected(it.first) },
                            Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                it.second,
                                Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Start,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * A button that shows and changes the model for one step. A null or missing stepModels entry shows
 * the fallback label, meaning the session model in use at load time. Options may contain a null
 * ModelChoice, which sets a step back to that default. The button is disabled when there are no
 * options.
 */
@Composable
internal fun StepModelField(
    template: PromptTemplate,
    index: Int,
    options: List<Pair<ModelChoice?, String>>,
    enabled: Boolean,
    update: (PromptTemplate) -> Unit,
) {
    var choosing by remember { mutableStateOf(false) }
    // getOrNull returns null when stepModels is shorter than the step list, so a step without an
    // entry uses the fallback label.
    val selected = template.stepModels.getOrNull(index)
    TextButton(
        { choosing = true },
        enabled = enabled && options.isNotEmpty(),
    ) {
        Text(
            selected?.let { "${it.label} · ${reasoningLabel(it.variant)}" } ?: "采用载入时的会话模型",
            fontSize = 15.sp,
        )
    }
    if (choosing) {
        PromptChoice(
            "第 ${index + 1} 步模型与档位",
            options,
            { model ->
                update(
                    template.copy(
                        stepModels = template.models().mapIndexed { position, it ->
                            if (position == index) model else it
                        },
                    ),
                )
                choosing = false
            },
            { choosing = false },
        )
    }
}

/**
 * Edits a working copy of source and passes it to save only when the button is pressed. Closing
 * discards the copy.
 */
@Composable
private fun PromptEditor(
    source: PromptTemplate,
    groups: List<PromptGroup>,
    busy: Boolean,
    error: String,
    options: List<Pair<ModelChoice?, String>>,
    close: () -> Unit,
    save: (PromptTemplate) -> Unit,
) {
    // Remembered without a key, so the working copy survives recomposition and ignores later
    // changes to source.
    var template by remember { mutableStateOf(source) }
    var choosingGroup by remember { mutableStateOf(false) }
    PromptPage(
        "编辑提示词",
        close,
    ) {
        Column(
            Modifier.weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                template.title,
                { template = template.copy(title = it) },
                Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("标题") },
            )
            TextButton(
                { choosingGroup = true },
                enabled = !busy,
            ) {
                Text(groups.find { it.id == template.group }?.name ?: "未分组")
            }
            template.steps.forEachIndexed { index, step ->
                OutlinedTextField(
                    step,
                    { value ->
                        template = template.copy(
                            steps = template.steps.toMutableList().apply { this[index] = value },
                        )
                    },
                    Modifier.fillMaxWidth(),
                    label = { Text("第 ${index + 1} 步") },
                )
                StepModelField(template, index, options, !busy) { template = it }
                // Removing is offered only while more than one step remains, so a template always
                // has at least one step.
                if (template.steps.size > 1) {
                    TextButton(
                        {
                            // The step and its model entry at the same position are removed
                            // together, so later steps keep the models that were chosen for them.
                            template = template.copy(
                                steps = template.steps.filterIndexed { position, _ -> position != index },
                                stepModels = template.models().filterIndexed { position, _ -> position != index },
                            )
                        },
                        enabled = !busy,
                    ) { Text("删除此步") }
                }
            }
            TextButton(
                { template = template.copy(steps = template.steps + "") },
                enabled = !busy,
            ) { Text("新增一步") }
            error.takeIf(String::isNotBlank)?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
        Button(
            { save(template) },
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            enabled = !busy && template.title.isNotBlank() && template.steps.all(String::isNotBlank),
        ) { Text("保存") }
    }
    if (choosingGroup) PromptChoice(
        "选择分组",
        listOf("" to "未分组") + groups.map { it.id to it.name },
        {
            // The empty id "" stores the template as ungrouped.
            template = template.copy(group = it)
            choosingGroup = false
        },
        { choosingGroup = false },
    )
}

/**
 * Edits a local list of groups. Removing a group here only drops it from the list; the caller
 * moves affected templates to ungrouped when saving.
 */
@Composable
private fun PromptGroupEditor(
    source: List<PromptGroup>,
    busy: Boolean,
    error: String,
    close: () -> Unit,
    save: (List<PromptGroup>) -> Unit,
) {
    var groups by remember { mutableStateOf(source) }
    PromptPage(
        "管理分组",
        close,
    ) {
        Text("移除分组后，模板保留在未分组。", fontSize = 15.sp)
        LazyColumn(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Rows are keyed by group id, so each text field stays with its group when an earlier
            // group is removed.
            items(groups, key = { it.id }) { group ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedTextField(
                        group.name,
                        { name ->
                            groups = groups.map { if (it.id == group.id) it.copy(name = name) else it }
                        },
                        Modifier.weight(1f),
                        enabled = !busy,
                        singleLine = true,
                        label = { Text("分组名称") },
                        isError = group.name.isBlank() || group.name.length > 40,
                    )
                    TextButton(
                        { groups = groups.filter { it.id != group.id } },
                        enabled = !busy,
                    ) { Text("移除") }
                }
            }
            item {
                TextButton(
                    { groups = groups + PromptGroup(UUID.randomUUID().toString(), "") },
                    enabled = !busy,
                ) {
                    Text("新增分组")
                }
            }
        }
        error.takeIf(String::isNotBlank)?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 15.sp)
        }
        Button(
            { save(groups) },
            Modifier.fillMaxWidth(),
            enabled = !busy && groups.all { it.name.isNotBlank() && it.name.length <= 40 },
        ) { Text("保存") }
    }
}
