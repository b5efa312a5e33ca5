package com.syvitra.oa.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** An icon of the app together with the word that names it (the content description and label). */
class AppIconSpec(val vector: ImageVector, val label: String)

/** The icons the project shell uses. */
object AppIcons {
    val apps = AppIconSpec(Icons.Filled.Apps, "切换应用")
    val close = AppIconSpec(Icons.Filled.Close, "关闭")
    val settings = AppIconSpec(Icons.Filled.Settings, "账户设置")
    val update = AppIconSpec(Icons.Filled.SystemUpdate, "检查更新")
}

/** The icon alone, with its word as the content description. */
@Composable
fun AppIcon(icon: AppIconSpec) {
    Icon(icon.vector, contentDescription = icon.label)
}

/** The icon followed by its word, for text buttons. */
@Composable
fun AppIconLabel(icon: AppIconSpec) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(icon.vector, contentDescription = null)
        Text(icon.label)
    }
}
