package com.syvitra.oa.ai

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource

/** The Material 3 theme every activity wraps its content in; the accent is the app's action colour. */
@Composable
fun OaTheme(content: @Composable () -> Unit) {
    val action = colorResource(R.color.action)
    val scheme = if (isSystemInDarkTheme()) darkColorScheme(primary = action, onPrimary = Color.White)
        else lightColorScheme(primary = action, onPrimary = Color.White)
    MaterialTheme(colorScheme = scheme, content = content)
}
