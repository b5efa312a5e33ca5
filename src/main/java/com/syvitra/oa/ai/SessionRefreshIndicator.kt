/*
 * Shows a session-list refresh indicator driven by a PullToRefreshState and a refreshing flag.
 * rememberSessionRefreshRequest runs the request. It then starts a coroutine that waits for the
 * flag to turn false before animating the state back to hidden. SessionRefreshIndicator reads the
 * same flag and state. While refreshing, it draws a spinning card with a label; otherwise it draws
 * the stock pull indicator only while a pull is in progress.
 */
package com.syvitra.oa.ai

import androidx.compose.material3.ExperimentalMaterial3Api

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Publishes the spinner's current angle in semantics so tests can read the rotation.
 */
val RefreshRotationDegrees = SemanticsPropertyKey<Float>("RefreshRotationDegrees")

// Runs the request, then hides the pull indicator once refreshing has finished.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun rememberSessionRefreshRequest(
    state: PullToRefreshState,
    refreshing: () -> Boolean,
    request: () -> Unit,
): () -> Unit {
    val scope = rememberCoroutineScope()
    // Keyed on all four inputs, so a changed request, flag source or state yields a new lambda
    // instead of one holding stale captures.
    return remember(request, scope, refreshing, state) {
        {
            request()
            scope.launch {
                // snapshotFlow re-reads refreshing() after each snapshot change, and first
                // suspends until it returns false; if it is already false right after request(),
                // this resumes at once.
                snapshotFlow { refreshing() }.first { running -> !running }
                // Hiding drops distanceFraction to zero, so the indicator's pull branch stops
                // drawing.
                state.animateToHidden()
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionRefreshIndicator(
    refreshing: Boolean,
    state: PullToRefreshState,
    modifier: Modifier = Modifier,
) {
    if (refreshing) {
        val transition = rememberInfiniteTransition(label = "会话刷新旋转")
        // Linear 0 to 360 over 900 ms gives one constant-speed turn every 0.9 s, with no visible
        // jump on repeat.
        val angle by transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(durationMillis = 900, easing = LinearEasing)),
            label = "刷新角度",
        )
        Surface(
            modifier = modifier.padding(top = 8.dp),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            shadowElevation = 3.dp,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A fixed 0.75 progress draws a three-quarter arc that the rotation turns into a
                // spinner, while Indeterminate keeps accessibility from announcing 75%.
                CircularProgressIndicator(
                    progress = { 0.75f },
                    modifier = Modifier
                        .size(22.dp)
                        .rotate(angle)
                        .testTag("session-refresh-progress")
                        .semantics {
                            set(RefreshRotationDegrees, angle)
                            progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
                        },
                    color = sessionListColors().infoText,
                    strokeWidth = 2.dp,
                )
                Text("正在刷新会话…", fontSize = 15.sp)
            }
        }
    } else if (state.distanceFraction > 0f) {
        // Shown only after some pull distance; at 0 nothing is composed.
        PullToRefreshDefaults.Indicator(
            modifier = modifier.testTag("session-pull-refresh-indicator"),
            state = state,
            isRefreshing = false,
        )
    }
}
