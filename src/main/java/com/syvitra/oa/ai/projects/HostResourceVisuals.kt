/*
 * Renders host resource cards in Compose: an integer-keyed accent palette, a tinted gradient
 * background, a status pill, a compact card body and a sectioned detail view. The body and the
 * detail view both start from the text lines returned by hostCardLines and place each line by
 * matching its prefix, so the prefixes tested here must match what that function emits. In the
 * body, a line whose prefix is never asked for is not shown. In the detail view, unclaimed lines
 * are collected into a final catch-all section instead. Colours are picked again on every
 * recomposition from isSystemInDarkTheme, so they follow a theme switch.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.AltRoute
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.ViewWeek
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Kinds 1 and 2 each have their own light/dark pair; 0 and every other value, negative ones
 * included, fall through to the third pair, so callers can pass index % 3 without bounds checks.
 */
fun hostNodeAccent(
    kind: Int,
    dark: Boolean
): Color = when (kind) {
    1 -> if (dark) Color(0xFFC2ADFF) else Color(0xFF7955C5)
    2 -> if (dark) Color(0xFF7ADBC0) else Color(0xFF16856D)
    else -> if (dark) Color(0xFF9BBEFF) else Color(0xFF3D6AC8)
}

@Composable
fun hostNodeBackground(kind: Int): Brush {
    val surface = MaterialTheme.colorScheme.surface
    val accent = hostNodeAccent(kind, isSystemInDarkTheme())
    // The accent is mixed 9% into the surface colour, and the gradient fades from that slight tint
    // to plain surface.
    return Brush.linearGradient(listOf(lerp(surface, accent, 0.09f), surface))
}

@Composable
fun HostStatusBadge(server: HostServer) {
    val status = hostStatus(server)
    val dark = isSystemInDarkTheme()
    // Status strings are matched exactly; any value not listed, including an empty one, gets the
    // amber pair rather than failing.
    val color = when (status) {
        "在线" -> if (dark) Color(0xFF7ADBC0) else Color(0xFF16856D)
        "检测异常" -> MaterialTheme.colorScheme.error
        "已停用" -> MaterialTheme.colorScheme.onSurfaceVariant
        else -> if (dark) Color(0xFFF4C777) else Color(0xFF996716)
    }
    // Only the pill background is faded to 10% alpha; the dot and label keep the full colour so
    // they stay readable on it.
    Surface(shape = RoundedCornerShape(20.dp), color = color.copy(alpha = 0.10f)) {
        Row(
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Icon(Icons.Default.Circle, contentDescription = null, tint = color, modifier = Modifier.size(8.dp))
            Text(status, color = color, fontSize = 12.sp)
        }
    }
}

@Composable
private fun HostVisualLine(
    icon: ImageVector,
    text: String,
    tint: Color,
    modifier: Modifier = Modifier
) {
    // Top alignment plus the icon's 2dp top padding keeps the icon level with the first line when
    // the text wraps; weight(1f) gives the text the remaining width so long values wrap instead of
    // pushing the icon out.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.padding(top = 2.dp).size(17.dp))
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
    }
}

@Composable
fun HostResourceBody(
    server: HostServer,
    servers: List<HostServer>,
    backup: String,
    modifier: Modifier = Modifier,
    testTag: String = ""
) {
    // One dark check feeds all three accents, so the whole card switches palette together.
    val dark = isSystemInDarkTheme()
    val blue = hostNodeAccent(0, dark)
    val violet = hostNodeAccent(1, dark)
    val emerald = hostNodeAccent(2, dark)
    val lines = hostCardLines(server, servers, backup)
    // Returns the first line starting with the prefix, or null; later duplicates are ignored and a
    // null result skips that row through the ?.let calls below.
    fun line(prefix: String) = lines.firstOrNull { it.startsWith(prefix) }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // A blank parent marks a top-level server and selects the Dns icon and first label;
            // any non-blank parent selects the instance icon and label.
            Icon(
                if (server.parent.isBlank()) Icons.Default.Dns else Icons.Default.Inventory2,
                contentDescription = null,
                tint = blue,
                modifier = Modifier.size(19.dp)
            )
            Text(
                if (server.parent.isBlank()) "服务器" else "容器 / 实例",
                modifier = Modifier.weight(1f),
                color = blue,
                fontSize = 12.sp
            )
            if (server.region.isNotBlank()) {
                Text(server.region, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            HostStatusBadge(server)
        }
        // The test tag is attached only when non-blank, so the default empty string adds no
        // semantics node tag.
        Text(
            "${server.number} · ${server.name}",
            modifier = Modifier.fillMaxWidth().then(
                if (testTag.isBlank()) Modifier else Modifier.testTag(testTag)
            ),
            fontWeight = FontWeight.SemiBold,
            fontSize = 17.sp,
            lineHeight = 24.sp
        )
        HostVisualLine(Icons.Default.Terminal, hostSshAddress(server), blue)
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f)
        ) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                line("CPU：")?.let { HostVisualLine(Icons.Default.Memory, it, blue) }
                line("内存：")?.let { HostVisualLine(Icons.Default.ViewWeek, it, violet) }
                // Falls back to the instance-disk prefix when no plain disk line exists; if
                // neither is present the storage row is left out.
                val disk = line("硬盘：") ?: line("本实例硬盘占用：")
                disk?.let { HostVisualLine(Icons.Default.Storage, it, emerald) }
            }
        }
        line("网络：")?.let { HostVisualLine(Icons.Default.SwapVert, it, blue) }
        // Same fallback pattern: the host-visible IO line is used only when no plain IO line is
        // found.
        val io = line("IO：") ?: line("宿主可见 IO：")
        io?.let { HostVisualLine(Icons.Default.Speed, it, violet) }
        HorizontalDivider(color = blue.copy(alpha = 0.13f))
        // The bridge row is always drawn, even when the value is blank, unlike the optional rows
        // around it.
        HostVisualLine(Icons.Default.Extension, server.card.bridge, blue)
        // Forwarding is shown only for top-level servers that have a non-blank forwarding value.
        if (server.parent.isBlank() && server.card.forwarding.isNotBlank()) {
            HostVisualLine(Icons.Default.AltRoute, server.card.forwarding, blue)
        }
        HostVisualLine(Icons.Default.Backup, backup, emerald)
        line("健康预期：")?.let { HostVisualLine(Icons.Default.Insights, it, violet) }
        line("检测异常：")?.let {
            HostVisualLine(Icons.Default.WarningAmber, it, MaterialTheme.colorScheme.error)
        }
        val summary = buildList {
            // Counts child servers whose parent equals this id; each non-zero count adds one
            // segment. Example: two children, and projects with domains "a.com、b.com" and
            // "c.com,\n" (splits to 2 and to 1 non-blank piece) give "2 实例 · 2 项目 · 3 域名登记".
            val instances = servers.count { it.parent == server.id }
            if (instances > 0) add("$instances 实例")
            if (server.projects.isNotEmpty()) add("${server.projects.size} 项目")
            val domainCount = server.projects.sumOf { project ->
                project.domains.split('、', ',', '\n').count { it.isNotBlank() }
            }
            if (domainCount > 0) add("$domainCount 域名登记")
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (summary.isNotEmpty()) {
                Text(summary.joinToString(" · "), Modifier.weight(1f), color = violet, fontSize = 12.sp)
            } else {
                // The spacer takes the weighted slot when there is no summary, keeping the check
                // time pushed to the right edge.
                Spacer(Modifier.weight(1f))
            }
            Text(quotaTime(server.checkedAt), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

@Composable
fun HostDetailSections(
    server: HostServer,
    servers: List<HostServer>,
    backup: String
) {
    // The detail view asks hostCardLines for its variant with the extra true argument, so its line
    // set can differ from the one used by the card body.
    val lines = hostCardLines(server, servers, backup, true)
    val groups = listOf(
        Triple(
            "连接与归属",
            Icons.Default.Dns,
            lines.filter {
                // Besides prefixes, this section claims the second line whatever its text; with
                // fewer than two lines getOrNull returns null, which no string equals.
                it.startsWith("地址：") || it.startsWith("上级：") ||
                    it == lines.getOrNull(1) || it.startsWith("备注：")
            }
        ),
        Triple(
            "资源与网络",
            Icons.Default.Memory,
            lines.filter {
                // Several tests omit the colon, so for example any line beginning with "CPU" or
                // "IO" lands here.
                it.startsWith("CPU") || it.startsWith("内存：") || it.startsWith("硬盘：") ||
                    it.startsWith("本实例") || it.startsWith("负载") || it.startsWith("网络：") ||
                    it.startsWith("网卡：") || it.startsWith("IO") || it.startsWith("宿主可见 IO") ||
                    it.startsWith("容器 IO") || it.startsWith("实例占用")
            }
        ),
        Triple(
            "工作桥与转发",
            Icons.Default.Extension,
            lines.filter {
                // The bridge detail is matched by exact equality rather than by prefix.
                it.startsWith("工作桥") || it.startsWith("工作目录") || it.startsWith("HAProxy") ||
                    it.startsWith("检测时间：") || it == server.card.bridgeDetail
            }
        ),
        Triple(
            "备份与健康",
            Icons.Default.Backup,
            lines.filter {
                // The backup text is matched by exact equality, the same value passed to the card
                // body.
                it == backup || it.startsWith("备份最近") || it.startsWith("健康预期") ||
                    it.startsWith("检测异常") || it.startsWith("采集时间")
            }
        ),
        Triple("系统信息", Icons.Default.Settings, server.card.system)
    )
    // Lines not claimed by any section go into the last one.
    val used = groups.flatMap { it.third }.toSet()
    // Filters are not exclusive, so a line matching two sections appears in both; only lines
    // claimed by none, system lines included in the used set, go to this last section.
    val finalGroups = groups + Triple(
        "关系与其他信息",
        Icons.Default.AccountTree,
        lines.filterNot { it in used }
    )
    // Empty sections are skipped but still use up their index, so each section keeps a fixed
    // accent: indices 0 and 3 use kind 0, 1 and 4 use kind 1, 2 and 5 use kind 2.
    finalGroups.forEachIndexed { index, (title, icon, groupLines) ->
        if (groupLines.isNotEmpty()) {
            val color = hostNodeAccent(index % 3, isSystemInDarkTheme())
            Surface(shape = RoundedCornerShape(12.dp), color = color.copy(alpha = 0.06f)) {
                Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(19.dp))
                        Text(title, color = color, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                    }
                    // distinct() drops repeats inside a section, such as when the second line also
                    // matches one of the prefixes.
                    groupLines.distinct().forEach { text ->
                        Text(text, fontSize = 14.sp, lineHeight = 21.sp)
                    }
                }
            }
        }
    }
}
