/*
 * Shows a cancel label inside a row, with the current artifact download size on a second line.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class ArtifactsCancelLabel(
    private val vm: AppViewModel,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The byte count is read from view model state and converted to Long before it is passed
        // to formatSize.
        Text(
            text = "取消\n" + formatSize(vm.artifactDownloadBytes.value.toLong()),
            fontSize = 15.sp,
        )
    }
}
