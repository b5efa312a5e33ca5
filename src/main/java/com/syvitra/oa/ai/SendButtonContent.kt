/*
 * Fills the send button's row, showing either a small progress spinner or the send text, depending
 * on the app state.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class SendButtonContent(
    private val state: AppState,
) {
    @Composable
    operator fun RowScope.invoke() {
        // While sending is true, a 16 dp spinner with a 2 dp stroke takes the text's place.
        if (state.sending) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Text("发送", fontSize = 15.sp)
        }
    }
}
