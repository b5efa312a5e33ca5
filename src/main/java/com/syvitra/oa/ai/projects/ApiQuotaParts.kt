/*
 * Builds the pieces of the API quota view: a one-line connection summary, a loading placeholder, a
 * retry card, headers for pools and channels, and one row per account. Each piece reads the
 * ApiQuotaState, QuotaSnapshot, QuotaPool, QuotaChannel or QuotaAccount values the caller passes
 * in. Timestamps are formatted with quotaTime in both the summary and the time header. The only
 * piece that writes state is ApiQuotaAccountRow, which stores the tapped account in a MutableState
 * owned by the caller.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The line under the title: the account, the read time and the latest notice or switch result. */
internal fun quotaPlanText(state: ApiQuotaState): String = when {
    // Once connected, only the non-blank parts are kept and joined with " · ". For example, with
    // accountName "a", no snapshot, a blank notice and switchStatus "ok", the result is "a · ok".
    // If every part is blank, the text falls back to "已连接".
    state.connected -> listOf(
        state.accountName,
        state.snapshot?.let { "更新于 ${quotaTime(it.generatedAt)}" + if (it.cached) "（缓存）" else "" }.orEmpty(),
        state.notice,
        state.switchStatus,
    ).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "已连接" }
    // The branches are checked in order: connecting wins over needsLogin, and needsLogin wins over
    // needsConfirmation. The error text shows only when none of these flags is set and the state
    // is not connected.
    state.connecting -> "正在使用统一账户连接…"
    state.needsLogin -> "请先登录统一账户"
    state.needsConfirmation -> "应用连接需要确认，请重新连接"
    state.error.isNotBlank() -> state.error
    else -> "尚未连接"
}

/**
 * A thin wrapper that passes the modifier and the column content straight through to Card.
 */
@Composable
internal fun AiCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = Card(modifier, content = content)

@Composable
internal fun AccountSkeletonState() {
    // An indeterminate bar with a reading message, shown while quota data has not arrived.
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        Text("正在读取额度…", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun RetryPanel(title: String, message: String, onRetry: () -> Unit) {
    // Shows a bold title, the message in the error colour and a button. The button just calls
    // onRetry, so the caller decides what a retry does.
    AiCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(message, color = MaterialTheme.colorScheme.error)
            Button(onClick = onRetry) { Text("重试") }
        }
    }
}

/** Grows spacing and card width with the font scale (1 to 1.4). */
@Composable
internal fun ResponsiveScale(modifier: Modifier = Modifier, content: @Composable BoxWithConstraintsScope.(Float) -> Unit) {
    // The scale is clamped, so a font scale of 0.85 gives 1 and 1.6 gives 1.4. BoxWithConstraints
    // also gives content the available size through its scope.
    val scale = LocalDensity.current.fontScale.coerceIn(1f, 1.4f)
    BoxWithConstraints(modifier) { content(scale) }
}

/** The indicator follows the pull; request hides it once the refresh ends. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PullToRefreshGridBox(
    request: () -> Unit,
    state: PullToRefreshState,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) = PullToRefreshBox(isRefreshing = false, onRefresh = request, modifier = modifier, state = state) { content() }

@Composable
internal fun ApiQuotaTimeHeader(state: ApiQuotaState, snapshot: QuotaSnapshot) {
    // Uses the same timestamp and cache suffix format as quotaPlanText.
    Text("更新于 ${quotaTime(snapshot.generatedAt)}" + if (snapshot.cached) "（缓存）" else "", fontSize = 14.sp)
    // The notice, then the switch status, each on its own line; blank values are skipped.
    listOf(state.notice, state.switchStatus).filter { it.isNotBlank() }.forEach { Text(it, fontSize = 14.sp) }
}

@Composable
internal fun ApiQuotaPoolHeader(pool: QuotaPool) {
    // The status is added only when non-blank, so a pool titled "P" with status "ok" shows "P ·
    // ok".
    Text(pool.title + if (pool.status.isNotBlank()) " · ${pool.status}" else "", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
}

@Composable
internal fun EmptyPoolNotice() = Text("该账号池暂无账号", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)

@Composable
internal fun ApiQuotaAccountRow(account: QuotaAccount, pool: QuotaPool, switchTarget: MutableState<QuotaAccount?>, state: ApiQuotaState) {
    // A tap stores this account in switchTarget for the caller to act on. The third argument is
    // true only after at least one load (revision > 0), while nothing is loading and no error is
    // set.
    QuotaAccountCard(account, { switchTarget.value = account }, state.revision > 0 && !state.loading && state.error.isBlank(), state.operationPending)
}

@Composable
internal fun DirectChannelsTitle() = Text("直连渠道", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)

@Composable
internal fun ApiQuotaChannelRow(channel: QuotaChannel) {
    // The enabled and supported labels are never blank, so the line is never empty. For example,
    // name "x" with a blank protocol gives "x · 已启用 · 可读额度".
    Text(
        listOf(channel.name, channel.protocol, if (channel.enabled) "已启用" else "已停用", if (channel.supported) "可读额度" else "不支持额度读取")
            .filter { it.isNotBlank() }.joinToString(" · "),
        fontSize = 14.sp,
    )
}

@Composable
internal fun ApiQuotaLoading(state: ApiQuotaState) {
    // An error replaces the skeleton entirely, so a failed load does not keep showing the progress
    // bar.
    if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error) else AccountSkeletonState()
}
