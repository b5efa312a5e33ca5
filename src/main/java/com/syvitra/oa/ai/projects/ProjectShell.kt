/*
 * Hosts one of several project screens, chosen by an AppProject value, and lets the user switch
 * between them through a bottom sheet. ProjectShell draws the slot lambda that matches the current
 * project inside a saveable state scope keyed by project id, so each project keeps its remembered
 * UI state across switches. Every slot gets the same openPicker callback. One shared
 * ProjectSwitcherPlacement is provided through a composition local, and while its owner is null a
 * floating switch button sits at the bottom start. Picking a project closes the sheet and passes
 * the choice to onSelect, so the caller must pass the new project back in before the screen
 * changes.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvitra.oa.ai.CircleWorkbenchButton
import com.syvitra.oa.ai.Settings

/**
 * Defaults to null, so code composed outside ProjectShell sees no placement holder. ProjectShell
 * provides a single remembered instance, which means the static local's whole-subtree
 * recomposition on a value change does not come into play here.
 */
internal val LocalProjectSwitcherPlacement: ProvidableCompositionLocal<ProjectSwitcherPlacement?> =
    staticCompositionLocalOf { null }

/** 浮动的项目切换按钮（CircleWorkbenchButton）。 */
@Composable
fun ProjectSwitchButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The test tag lets UI tests find the switcher whatever modifier the caller passes in.
    CircleWorkbenchButton(onClick = onClick, modifier = modifier.testTag("project-switcher")) {
        com.syvitra.oa.ai.ui.AppIcon(com.syvitra.oa.ai.ui.AppIcons.apps)
    }
}

/**
 * The opt-in is required because Material3 marks ModalBottomSheet and its sheet state as
 * experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProjectShell(
    project: AppProject,
    onSelect: (AppProject) -> Unit,
    onVisible: (AppProject) -> Unit,
    ai: @Composable (openPicker: () -> Unit) -> Unit,
    api: @Composable (openPicker: () -> Unit) -> Unit,
    host: @Composable (openPicker: () -> Unit) -> Unit = {},
    drive: @Composable (openPicker: () -> Unit) -> Unit = {},
    domain: @Composable (openPicker: () -> Unit) -> Unit = {},
    onAccount: (() -> Unit)? = null,
    onCheckUpdate: (() -> Unit)? = null
) {
    var picker by rememberSaveable { mutableStateOf(false) } // 进程死/换肤存活
    // 子界面可通过 LocalProjectSwitcherPlacement 接管切换按钮的位置。
    val holder = rememberSaveableStateHolder()
    // Remembered once per ProjectShell, so every project shares one placement object. The owner
    // check after the content reads whatever a child has set on it.
    val switcherPlacement = remember { ProjectSwitcherPlacement() }
    Box(Modifier.fillMaxSize()) {
        CompositionLocalProvider(LocalProjectSwitcherPlacement provides switcherPlacement) {
            // Keying by project.id keeps the saveable state of the project being left in the
            // holder and restores it on return. For example, going AI, then API, then back to AI
            // brings back AI's saved state instead of starting fresh.
            holder.SaveableStateProvider(project.id) {
                val openPicker: () -> Unit = { picker = true }
                // The when is exhaustive over AppProject, so adding an entry forces a new branch
                // and a matching slot parameter.
                when (project) {
                    AppProject.AI -> ai(openPicker)
                    AppProject.API -> api(openPicker)
                    AppProject.HOST -> host(openPicker)
                    AppProject.DRIVE -> drive(openPicker)
                    AppProject.DOMAIN -> domain(openPicker)
                }
            }
        }
        // 有接管者时隐藏；否则常驻底部左侧。
        if (switcherPlacement.owner == null) {
            // Placed after the content inside the Box so it draws on top. The navigation bar and
            // IME padding keep it above the system bar and the keyboard.
            ProjectSwitchButton(
                onClick = { picker = true },
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(start = 12.dp, bottom = 12.dp)
            )
        }
    }
    // 项目切换后上报当前可见项目。
    LaunchedEffect(project) { onVisible(project) }
    // The sheet sits outside the Box and exists only while picker is true. Every way of leaving it
    // (swipe, close icon, any action below) sets picker back to false. skipPartiallyExpanded makes
    // it open fully.
    if (picker) ModalBottomSheet(
        onDismissRequest = { picker = false },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 12.dp)
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("切换应用", Modifier.weight(1f), fontSize = 19.sp, fontWeight = FontWeight.Medium)
                IconButton(onClick = { picker = false }) { com.syvitra.oa.ai.ui.AppIcon(com.syvitra.oa.ai.ui.AppIcons.close) }
            }
            // 统一账户状态 + 账户设置入口
            val s = Settings(LocalContext.current)
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                // The user name is shown only when unifiedIdentity() returns non-null; otherwise a
                // not-signed-in label is shown.
                val who = if (s.unifiedIdentity() != null) "统一账户：${s.lastUserName}" else "尚未登录统一账户"
                Text(who, Modifier.weight(1f), fontSize = 14.sp)
                // The sheet closes before onAccount runs, so the account screen is not covered by
                // the picker.
                if (onAccount != null) {
                    TextButton(onClick = { picker = false; onAccount() }) { com.syvitra.oa.ai.ui.AppIconLabel(com.syvitra.oa.ai.ui.AppIcons.settings) }
                }
            }
            // The update entry appears only when a callback is supplied, and it closes the sheet
            // the same way before calling it.
            if (onCheckUpdate != null) {
                TextButton(onClick = { picker = false; onCheckUpdate() }) {
                    com.syvitra.oa.ai.ui.AppIconLabel(com.syvitra.oa.ai.ui.AppIcons.update)
                }
            }
            // Lists every AppProject entry in declaration order and highlights the current one.
            // Tapping the current project still calls onSelect.
            for (p in AppProject.entries) {
                Surface(
                    color = if (p == project) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { picker = false; onSelect(p) }
                            .padding(horizontal = 20.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label is the enum constant's name as written in code.
                        Text(p.name, fontSize = 16.sp)
                    }
                }
            }
            Text(
                "同一统一账户，应用自动连接；各服务独立核验权限。",
                Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp
            )
        }
    }
}
