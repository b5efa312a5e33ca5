/*
 * Turns host telemetry and backup plans into display lines of Chinese text for a host card. Small
 * helpers filter JSON numbers, format byte sizes and rates in binary units, and summarize the
 * backup plans that apply to a server. hostCardLines combines these with the server's status, its
 * parent lookup and counts of its children into an ordered list of lines, and adds more lines in
 * detail mode. Telemetry is shown only while the server is enabled and online and was checked
 * within the last three minutes; otherwise the not-collected placeholder appears.
 */
package com.syvitra.oa.ai.projects

import org.json.JSONObject
import java.util.Locale

/**
 * Returns null for a missing key, a non-numeric value, NaN, infinity or a negative number, so
 * callers see only finite, non-negative readings.
 */
internal fun number(json: JSONObject?, key: String): Double? {
    val value = (json?.opt(key) as? Number)?.toDouble()
    return value?.takeIf { it.isFinite() && it >= 0.0 }
}

/**
 * isNull is true for an absent key as well as an explicit JSON null, and both give an empty
 * string.
 */
internal fun JSONObject.publicText(key: String): String =
    if (isNull(key)) "" else optString(key)
/**
 * The JVM name keeps this overload from clashing with the extension, which compiles to the same
 * static signature.
 */
@JvmName("publicTextOf")
internal fun publicText(json: JSONObject, key: String): String = json.publicText(key)

internal fun hostBytes(value: Double?): String {
    val bytes = value?.takeIf { it.isFinite() && it >= 0.0 } ?: return "未采集"
    val units = listOf("B", "KiB", "MiB", "GiB", "TiB", "PiB")
    var amount = bytes
    var unit = 0
    // Divides by 1024 until the value is below 1024 or PiB is reached. For example, 1,572,864
    // bytes becomes 1536 and then 1.5, giving "1.5 MiB".
    while (amount >= 1024.0 && unit < units.lastIndex) {
        amount /= 1024.0
        unit += 1
    }
    // Plain bytes print as whole numbers; every larger unit gets one decimal place.
    val precision = if (unit == 0) "%.0f" else "%.1f"
    return "${String.format(Locale.CHINA, precision, amount)} ${units[unit]}"
}

internal fun hostRate(value: Double?): String = if (value == null) "未采集" else "${hostBytes(value)}/s"

internal fun HostState.backupSummary(server: HostServer): String {
    // Non-administrators get fixed text before any plan data is read.
    if (!administrator) return "备份：仅管理员可见"
    val plans = backupPlans ?: return backupNotice.ifBlank { "备份状态未读取" }
    // A plan matches when it belongs to this server. It also matches when this server is an
    // incus-discovered instance and its parent owns an incus plan whose target is the instance's
    // discovery name. && binds tighter than ||.
    val matched = plans.filter { plan ->
        plan.serverId == server.id || server.card.discoveryEngine == "incus" &&
            server.card.discoveryName.isNotBlank() && server.parent == plan.serverId &&
            plan.kind == "incus" && plan.target == server.card.discoveryName
    }
    if (matched.isEmpty()) return "备份：未配置计划"
    val enabled = matched.filter { it.enabled }
    if (enabled.isEmpty()) return "备份：计划已停用"
    // Priority is needing a check, then running, then the latest success. A dbFailed plan counts
    // as needing a check even when its status is success, and it is left out of lastSuccess.
    val needsCheck = enabled.count { it.dbFailed || it.status in listOf("failed", "warning", "unknown") }
    val running = enabled.count { it.status == "running" }
    val lastSuccess = enabled.filter { it.status == "success" && !it.dbFailed }.maxOfOrNull { it.finishedAt }
    val state = when {
        needsCheck > 0 -> "$needsCheck 项需核查"
        running > 0 -> "$running 项进行中"
        lastSuccess != null -> "最近成功 ${quotaTime(lastSuccess)}"
        else -> "尚无成功记录"
    }
    val location = when {
        // Any matched plan owned by another server, which can only be the parent, means the host
        // backs up this instance.
        matched.any { it.serverId != server.id } -> "宿主代备"
        server.parent.isNotBlank() -> "本实例"
        else -> "宿主执行"
    }
    // Snapshots are summed over all matched plans, disabled ones included.
    val files = matched.sumOf { it.snapshots }
    return "备份：${enabled.size} 启用 · $state · $location · $files 文件快照"
}

internal fun hostCardLines(
    server: HostServer,
    servers: List<HostServer>,
    backup: String,
    details: Boolean = false,
    now: Long = System.currentTimeMillis(),
): List<String> {
    val card = server.card
    // A check two minutes old counts as live; one four minutes old hides all telemetry.
    val live = server.enabled && server.status == "online" && server.checkedAt > 0L &&
        now - server.checkedAt <= 3 * 60_000L
    // Telemetry is only shown while the last check is recent and online.
    fun <T> telemetry(value: T?): T? = value.takeIf { live }
    fun pair(used: Double?, total: Double?): String =
        "${hostBytes(telemetry(used))} / ${hostBytes(telemetry(total))}"
    // Guests show only their own disk usage, and only when guestDisk is set, never the host's
    // capacity.
    val guest = server.parent.isNotBlank() || card.containerDisk
    val parent = servers.firstOrNull { it.id == server.parent }
    val lines = mutableListOf<String>()
    lines += (if (details) "地址：" else "") + hostSshAddress(server)
    lines += listOf(
        hostStatus(server, now),
        server.group.ifBlank { "未分组" },
        server.region,
    ).filter(String::isNotBlank).joinToString(" · ")
    if (server.parent.isNotBlank()) {
        val upstream = parent?.let { "#${it.number} · ${it.name}" } ?: "未在当前授权范围显示"
        lines += "上级：$upstream"
    }
    val cores = telemetry(card.cores)?.let { "${it.toInt()} 核" } ?: "核数未采集"
    lines += "CPU：${hostPercent(telemetry(server.cpu))} · $cores"
    lines += "内存：${pair(card.memoryUsed, card.memoryTotal)} · ${hostPercent(telemetry(server.memory))}"
    lines += if (guest) {
        "本实例硬盘占用：${hostBytes(telemetry(card.diskUsed).takeIf { card.guestDisk })}"
    } else {
        "硬盘：${pair(card.diskUsed, card.diskTotal)} · ${hostPercent(telemetry(server.disk))}"
    }
    lines += "网络：↓${hostRate(telemetry(card.networkRx))} · ↑${hostRate(telemetry(card.networkTx))}"
    val latency = card.ioLatency
    val ioValue = when {
        !live -> "未采集"
        // A positive latency under 0.001 ms shows as a bound; zero prints as 0.000 ms.
        latency != null -> if (latency > 0 && latency < 0.001) "<0.001 ms" else "%.3f ms".format(Locale.CHINA, latency)
        card.ioIdle -> "空闲"
        else -> "未采集"
    }
    lines += "${if (card.hostVisibleIo) "宿主可见 IO" else "IO"}：$ioValue"
    lines += card.bridge
    // Forwarding is listed only for top-level hosts.
    if (server.parent.isBlank()) lines += card.forwarding
    lines += backup
    if (card.forecast.isNotBlank()) lines += "健康预期：${card.forecast}"

    val containers = servers.count { it.parent == server.id }
    val projects = server.projects.size
    // Domains are split on the Chinese enumeration comma, the comma and newlines, and blanks are
    // skipped, so "a.com、b.com,\n" counts 2.
    val domains = server.projects.sumOf { project ->
        project.domains.split('、', ',', '\n').count { it.isNotBlank() }
    }
    lines += "下级：$containers 实例 · $projects 项目 · $domains 域名登记"
    lines += "采集时间：${quotaTime(server.checkedAt)}"
    if (server.error.isNotBlank()) lines += "检测异常：${server.error}"

    if (details) {
        lines += card.system
        lines += "CPU 型号：${card.cpuModel.ifBlank { "未采集" }}"
        // Each of the three load averages falls back to the placeholder when it is missing or
        // telemetry is stale.
        lines += "负载 1/5/15m：" + (0..2).joinToString(" / ") { index ->
            telemetry(card.load.getOrNull(index))
                ?.let { String.format(Locale.CHINA, "%.2f", it) } ?: "未采集"
        }
        val interface_ = card.networkInterface.ifBlank { "未采集" }
        val link = telemetry(card.linkMbps)?.let { "$it Mbps" } ?: "未采集"
        lines += "网卡：$interface_ · 链路能力：$link（非公网套餐带宽）"
        lines += "IO 吞吐：读 ${hostRate(telemetry(card.ioRead))} · 写 ${hostRate(telemetry(card.ioWrite))}"
        if (card.hostVisibleIo) lines += "容器 IO 可能反映宿主设备，不代表容器独占性能。"
        if (guest) lines += "实例占用不等于宿主容量，不将宿主剩余容量作为实例配额。"
        lines += card.bridgeDetail
        lines += "工作目录：${card.root.ifBlank { "未提供" }} · 工作桥校验：${quotaTime(card.bridgeAt)}"
        if (card.forwardingDetail.isNotBlank()) lines += card.forwardingDetail
        lines += "备份最近成功不表示所有计划均成功，也不能替代恢复验证。"
        lines += "备注：${server.notes.ifBlank { "未填写" }}"
    }
    return lines
}
