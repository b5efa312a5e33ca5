/*
 * Hosts the caller-supplied drive content in a full-screen surface and gives it a callback that
 * raises the shared picker flag.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun DriveContent(
    driveContent: @Composable (onShowProjectPicker: () -> Unit) -> Unit,
    picker: MutableState<Boolean>
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        // The callback only ever sets the flag to true; nothing here resets it.
        driveContent { picker.value = true }
    }
}
