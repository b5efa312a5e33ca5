/*
 * Renders the API quota page: a header with a connect or refresh action, then one of four bodies,
 * which are a loading skeleton, a connect prompt, a retry panel, or a pull-to-refresh grid of
 * quota pools. Each pool lists its accounts through QuotaAccountCard, which shows plan, error,
 * per-window remaining percentage with a progress bar, and credits. Tapping an account's switch
 * button only stores that account in pendingSwitch. A confirmation dialog, drawn after the
 * Surface, calls onSwitchAccount only once the user confirms.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvitra.oa.ai.rememberSessionRefreshRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Zero or negative timestamps count as missing and yield the placeholder text; positive values are
 * epoch milliseconds formatted as month-day hour:minute in the device's default time zone.
 */
fun quotaTime(value: Long): String = if (value > 0) SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(value)) else "未提供"

/**
 * Stateless apart from the pending switch target: all data comes from ApiQuotaState, and every
 * user action is reported back through the callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ApiQuotaScreen(state: ApiQuotaState, onLogin: () -> Unit, onRefresh: () -> Unit, onBack: () -> Unit, onSwitchAccount: (QuotaAccount) -> Unit = {}) {
    // Keyed on subject and connected, so a pending switch is dropped when the signed-in subject or
    // connection changes, and the dialog cannot outlive the session it was opened in.
    val pendingSwitch = remember(state.subject, state.connected) { mutableStateOf<QuotaAccount?>(null) }
    val pullToRefreshState = rememberPullToRefreshState()
    // Pull-to-refresh gets the loading flag through this updated-state holder, so a lambda kept
    // across recompositions reads the latest state instead of the first one captured.
    val currentState = rememberUpdatedState(state)
    val isRefreshing = { currentState.value.loading }
    val refreshFromPull = rememberSessionRefreshRequest(pullToRefreshState, isRefreshing, onRefresh)
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("API额度", fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    if (state.connected) Text(quotaPlanText(state), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The text refresh button calls onRefresh directly, without going through the
                // pull-to-refresh request.
                if (!state.connected) Button(onClick = onLogin) { Text("立即连接") } else TextButton(onClick = onRefresh) { Text("刷新") }
            }
            // Branch order matters: loading overrides everything, then the disconnected prompt,
            // then the retry panel; the retry panel appears only when there are no pools at all,
            // so an error with cached pools still shows the grid.
            if (state.loading) AccountSkeletonState() else when {
                !state.connected -> Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(MaterialTheme.colorScheme.secondaryContainer),
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(quotaPlanText(state), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                        Text("连接后统一显示OpenAI和OpenCode Go账号池的额度状态。")
                    }
                }

                // An error alongside non-empty pools does not reach this branch, so the grid keeps
                // showing the existing pools.
                state.pools.isEmpty() && state.error.isNotBlank() -> RetryPanel("API额度暂时不可用", quotaErrorMessage(state.error), onRefresh)
                else -> ResponsiveScale(Modifier.fillMaxSize()) { scale ->
                    PullToRefreshGridBox(
                        request = refreshFromPull,
                        state = pullToRefreshState,
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // Below 700dp of width a single column is used; otherwise cells are
                        // adaptive with a minimum of 360dp times scale, capped at 520dp. For
                        // example, a scale of 1.2 gives 432dp, and a scale of 1.5 gives 540dp,
                        // which is capped to 520dp.
                        LazyVerticalGrid(
                            modifier = Modifier.fillMaxSize(),
                            columns = if (maxWidth < 700.dp) GridCells.Fixed(1) else GridCells.Adaptive((360.dp * scale).coerceAtMost(520.dp)),
                            contentPadding = PaddingValues(bottom = 24.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp * scale),
                            verticalArrangement = Arrangement.spacedBy(12.dp * scale),
                        ) {
                            // Pools are keyed by scope, so their grid items keep identity across
                            // refreshes; lazy grid keys must be unique, so two pools sharing a
                            // scope would fail.
                            items(state.pools, key = { it.scope }) { pool ->
                                AiCard(Modifier.fillMaxWidth()) {
                                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                        Text(pool.title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                                        if (!pool.planType.isNullOrBlank()) Text("最高可见套餐：${pool.planType}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                                        // Descending on the Boolean puts active accounts first,
                                        // then names ascend; dividers are drawn only between
                                        // accounts, never before the first.
                                        pool.accounts.sortedWith(compareByDescending<QuotaAccount> { it.active }.thenBy { it.name }).forEachIndexed { index, account ->
                                            if (index > 0) HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.outlineVariant)
                                            // Switching is enabled only after at least one
                                            // revision has arrived, while not loading and with no
                                            // screen-level error; the click only opens the
                                            // confirmation dialog.
                                            QuotaAccountCard(account, { pendingSwitch.value = account }, state.revision > 0 && !state.loading && state.error.isBlank(), state.operationPending)
                                        }
                                        // The fetch time is shown only for positive timestamps,
                                        // matching quotaTime's rule.
                                        if (pool.updatedAt > 0) Text("抓取：${quotaTime(pool.updatedAt)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                                    }
                                }
                            }
                            // This note card always follows the last pool, so it stays the final
                            // grid item.
                            item {
                                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.secondaryContainer)) {
                                    Column(
                                        Modifier.padding(14.dp),
                                        verticalArrangement = Arrangement.spacedBy(2.dp),
                                    ) {
                                        Text("请到「项目发布」标签页查看项目额度。", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Confirm clears the pending target before calling onSwitchAccount, so the dialog closes
    // whatever the callback does; a pool value other than the one matched in the text is labelled
    // as the other pool.
    pendingSwitch.value?.let { target ->
        AlertDialog(onDismissRequest = { pendingSwitch.value = null }, confirmButton = {
            TextButton(onClick = {
                pendingSwitch.value = null
                onSwitchAccount(target)
            }) { Text("切换") }
        }, dismissButton = { TextButton(onClick = { pendingSwitch.value = null }) { Text("取消") } }, title = { Text("切换当前账号") }, text = { Text("将 ${if (target.pool == "openai") "OpenAI" else "OpenCode Go"} 账号池切换到「${target.name}」。只影响后续请求，在途请求不重放，自动额度切换规则保持不变。") })
    }
}

/**
 * A null onSwitch hides the switch button for inactive accounts; active accounts always show the
 * current-account label instead of a button.
 */
@Composable
internal fun QuotaAccountCard(
    account: QuotaAccount,
    onSwitch: (() -> Unit)? = null,
    switchEnabled: Boolean = true,
    switchPending: Boolean = false,
) {
    val uriHandler = LocalUriHandler.current
    // The test tag is built from the account id, so ids must be distinct for the tags to be
    // distinct.
    Card(Modifier
        .fillMaxWidth()
        .testTag("quota-account-${account.id}")) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(account.name, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                    if (account.plan.isNotBlank()) Text(account.plan, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                }
                // Even when switchEnabled is true, the button stays disabled for accounts that
                // need reauthorization; its minimum height of 48dp keeps the touch target usable.
                if (account.active) Text("当前账号", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp) else if (onSwitch != null) TextButton(onClick = onSwitch, enabled = switchEnabled && !account.requiresReauthorization(), modifier = Modifier.heightIn(min = 48.dp)) { SwitchButtonLabel(account, switchPending) }
            }
            if (account.error.isNotBlank()) Text(quotaErrorMessage(account.error), color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            // The reauthorization link opens an external page through the platform URI handler and
            // appears only when requiresReauthorization is true.
            if (account.requiresReauthorization()) TextButton(onClick = { uriHandler.openUri("https://api.vendor.example/account/") }) { Text("前往账号管理重新授权") }
            account.windows.forEach { window ->
                val label = when {
                    // Window labels go by length first: 604800 seconds gives 7 days, 18000 seconds
                    // gives 5 hours. Windows shorter than an hour fall back to the id mapping, and
                    // unknown ids are shown as they are.
                    window.seconds >= 24 * 3600 -> "${window.seconds / 86400}天窗口"
                    window.seconds >= 3600 -> "${window.seconds / 3600}小时窗口"
                    else -> when (window.id) {
                        "weekly" -> "每周窗口"
                        "monthly" -> "每月窗口"
                        "rolling" -> "滚动窗口"
                        "primary" -> "主要窗口"
                        "secondary" -> "次要窗口"
                        else -> window.id
                    }
                }
                // Remaining percent is formatted with one decimal, so 42.34 shows as 42.3; a null
                // value gives the not-provided text rather than zero.
                val remaining = window.remaining?.let { "剩余 ${"%.1f".format(Locale.CHINA, it)}%" } ?: "剩余未提供"
                // fontScale is read here, outside BoxWithConstraints, and feeds the wider 420dp
                // collapse threshold used at scales of 1.3 and above.
                val fontScale = LocalDensity.current.fontScale
                BoxWithConstraints(Modifier
                    .fillMaxWidth()
                    .padding(top = 3.dp)) {
                    // Stack label and remaining text when the row is narrow or the font is scaled up
                    val collapse = maxWidth < if (fontScale >= 1.3f) 420.dp else 300.dp
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = if (collapse) Alignment.Top else Alignment.CenterVertically,
                        horizontalArrangement = if (collapse) Arrangement.spacedBy(6.dp) else Arrangement.Start,
                    ) {
                        // Collapsed rows stack label and remaining text in a column beside the
                        // bar. Wide rows put a single-line label, capped at 132dp and ellipsized,
                        // then the bar, then the remaining text.
                        if (collapse) {
                            Column(
                                Modifier.weight(1f, fill = false),
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                Text(label, fontSize = 14.sp)
                                Text(remaining, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                            }
                        } else {
                            Text(
                                label,
                                Modifier.widthIn(max = 132.dp),
                                fontSize = 14.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The bar shows used percent while the text shows remaining. Null counts
                        // as 0, and the clamp keeps a sliver visible: 0 gives 0.001, 37.5 gives
                        // 0.375, and 250 gives 1.0.
                        LinearProgressIndicator(
                            progress = { ((window.usedPercent ?: 0.0) / 100.0).coerceIn(0.001, 1.0).toFloat() },
                            modifier = Modifier
                                .padding(start = if (collapse) 0.dp else 8.dp, end = if (collapse) 0.dp else 8.dp)
                                .weight(1f)
                                .height(8.dp),
                        )
                        // In wide mode the remaining text sits after the bar; in collapsed mode it
                        // was already drawn under the label.
                        if (!collapse) {
                            Text(
                                remaining,
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 15.sp,
                                maxLines = 1,
                                textAlign = TextAlign.Start,
                            )
                        }
                    }
                }
            }
            account.credits?.let { credits ->
                Text(if (credits.unlimited) "Credits：不限额" else if (credits.balance.isNotBlank()) "Credits：${credits.balance}" else if (credits.hasCredits) "Credits：有余额" else "Credits：0", fontSize = 15.sp)
                // A null reset-credit count shows the not-provided text instead of a number.
                Text(
                    credits.resetCreditsAvailable?.let { "额度重置券：$it 张" } ?: "额度重置券：上游未提供数量",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp
                )
            }
            // This fallback appears only when there are no windows, no credits and no error, so an
            // account never renders as an empty card.
            if (account.windows.isEmpty() && account.credits == null && account.error.isBlank()) Text("上游未提供额度读数", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        }
    }
}
