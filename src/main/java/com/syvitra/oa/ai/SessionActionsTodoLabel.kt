package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

class SessionActionsTodoLabel(private val todo: Boolean) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (todo) "取消待办" else "标为待办",
            modifier = Modifier.Companion.weight(1f),
            fontSize = 16.sp
        )
    }
}

@Composable
internal fun RowScope.TodoLabel(todo: Boolean) = with(SessionActionsTodoLabel(todo)) { Content() }
