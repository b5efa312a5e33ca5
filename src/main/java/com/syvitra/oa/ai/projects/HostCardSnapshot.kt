/*
 * Turns one host JSON object into an immutable snapshot of ready-to-show values for a host card.
 * Metrics become nullable numbers, and the bridge, forwarding and forecast sections are reduced to
 * finished status and detail strings. All parsing happens in one pass inside from, with no shared
 * state and no required call order. Each sub-object is fetched with optJSONObject, so a missing
 * section gives null values or fallback text instead of an exception.
 */
package com.syvitra.oa.ai.projects

import org.json.JSONObject

/**
 * 主机卡片（HostCard）的纯数据快照，由 [from] 从主机 JSON 解析得到。
 */
data class HostCardSnapshot(
    /** CPU 核数（metrics.cpus）；null = 未采集。 */
    val cores: Double? = null,
    /** CPU 型号（metrics.info.cpu_model）；空串 = 未采集。 */
    val cpuModel: String = "",
    /** metrics.load 的前 3 项；非有限或为负的项为 null。空集合 = 未采集。 */
    val load: List<Double?> = emptyList(),
    /** 内存已用（metrics.memory.used）；null = 未采集。 */
    val memoryUsed: Double? = null,
    /** 内存总量；null = 未采集。 */
    val memoryTotal: Double? = null,
    /** 磁盘已用；null = 未采集。 */
    val diskUsed: Double? = null,
    /** 磁盘总量；null = 未采集。 */
    val diskTotal: Double? = null,
    /** metrics.disk.scope 为 "container"。 */
    val containerDisk: Boolean = false,
    /** 容器磁盘，或 discovery.kind 为 "vm"。 */
    val guestDisk: Boolean = false,
    /** 非 vm，且为容器磁盘或 discovery.engine 为 incus/lxc/docker。 */
    val hostVisibleIo: Boolean = false,
    /** 网卡名（如 "eth0"）；缺则为空串。 */
    val networkInterface: String = "",
    /** 网络收/发速率（每秒）；null = 未采集。 */
    val networkRx: Double? = null,
    val networkTx: Double? = null,
    /** 链路速度 Mbps（metrics.probe.network.speed_mbps）；null = 未采集。 */
    val linkMbps: Double? = null,
    /** IO 延迟 ms（metrics.io.latency_ms）；null = 未采集。 */
    val ioLatency: Double? = null,
    /** metrics.io.latency_state 为 "idle"。 */
    val ioIdle: Boolean = false,
    /** IO 读/写速率（每秒）；null = 未采集。 */
    val ioRead: Double? = null,
    val ioWrite: Double? = null,
    /** 由 bridge_summary 等解出的工作桥状态与细节文案。 */
    val bridge: String = "工作桥待安装校验",
    val bridgeDetail: String = "尚无成功安装校验记录",
    /** 上次校验时间戳；0 = 未知。 */
    val bridgeAt: Long = 0L,
    /** bridge_summary.root，缺则取顶层 root。 */
    val root: String = "",
    /** 转发摘要（来自 metrics.forwarding）；子机为空串。 */
    val forwarding: String = "",
    val forwardingDetail: String = "",
    /** forecast_summary 拼接后展示。 */
    val forecast: String = "",
    /** discovery 的 name / engine。 */
    val discoveryName: String = "",
    val discoveryEngine: String = "",
    /** info 的副行（OS/内核/架构/虚拟化/主机名/内网 IP/时区/采集时运行时长）。 */
    val system: List<String> = emptyList(),
) {
    companion object {
        /**
         * 从主机 JSON 解出 HostCard 字段；缺字段用空串/null 兜底。
         */
        @Suppress("CyclomaticComplexMethod", "LongMethod")
        fun from(j: JSONObject): HostCardSnapshot {
            // An absent metrics object is replaced by an empty one so the metric reads below need
            // no null checks; the other sections stay nullable and are only read through safe
            // calls.
            val metrics = j.optJSONObject("metrics") ?: JSONObject()
            val memoryM = metrics.optJSONObject("memory")
            val diskM = metrics.optJSONObject("disk")
            val netM = metrics.optJSONObject("network")
            val probeM = metrics.optJSONObject("probe")
            val probeNetM = probeM?.optJSONObject("network")
            val ioM = metrics.optJSONObject("io")
            val discoveryM = j.optJSONObject("discovery")
            val bridge = j.optJSONObject("bridge_summary")
            val bridgeVersion = j.publicText("bridge_version")
            val bridgeLatest = j.publicText("bridge_latest")
            // Every capability value that is a JSON object without a true available flag adds one
            // missing-dependency line. optBoolean treats an absent flag as false, so such entries
            // count as missing, and non-object values are skipped.
            val guard = bridge?.optJSONObject("capabilities")

            // 缺失依赖：capabilities 中 available 为 false 的项。
            val missingDeps = guard?.keys()?.asSequence()
                ?.mapNotNull { key -> guard.optJSONObject(key) }
                ?.filter { !it.optBoolean("available") }
                ?.map { "${it.publicText("label")}缺少 ${it.publicText("requires")}" }
                ?.toList()
                .orEmpty()
            val bridgeRepair = j.optJSONObject("bridge_repair")
            // The branches are tried in order and the first match wins. For example, with version
            // 1.2 and latest 1.3 the update text is shown even if dependencies are missing, and a
            // blank version gives the pending-install text even when latest is set. opt returns
            // the raw value, so only a real boolean false matches the first branch.
            val status = when {
                bridge?.opt("installed") == false -> "工作桥校验异常"
                bridgeVersion.isBlank() -> "工作桥待安装校验"
                bridgeLatest.isNotBlank() && bridgeLatest != bridgeVersion -> {
                    "工作桥 v$bridgeVersion · 待更新（最新 $bridgeLatest）"
                }
                missingDeps.isNotEmpty() -> {
                    // A missing repair object or any status not listed falls to 依赖待补齐;
                    // verification_pending, pending and running all show the same in-progress
                    // text.
                    val repairText = when (bridgeRepair?.publicText("status")) {
                        "verification_pending" -> "自动补装中"
                        "unknown" -> "补装结果待核查"
                        "pending", "running" -> "自动补装中"
                        else -> "依赖待补齐"
                    }
                    "工作桥 v${bridgeVersion} · $repairText"
                }
                else -> "工作桥 v${bridgeVersion}${if (bridge?.opt("installed") == true) " · 已校验" else " · 已记录，待校验"}"
            }
            // The detail branches do not track version checks. For example, a blank version with
            // installed true gives the pending-install status but the passed-check detail.
            val bridgeDet = when {
                bridge?.opt("installed") == false -> {
                    (bridge.publicText("error")).ifBlank { "请重新校验" }
                }
                missingDeps.isNotEmpty() -> {
                    // The repair detail is appended only when non-blank. For example, two missing
                    // dependencies plus a detail give three segments joined by the full-width
                    // semicolon.
                    val repairDetail = bridgeRepair?.publicText("detail")?.takeIf { it.isNotBlank() }
                    (missingDeps + listOfNotNull(repairDetail)).joinToString("；")
                }
                bridge?.opt("installed") == true -> "最近一次组件校验通过，不代表当前实时连接状态"
                else -> "尚无组件校验结果"
            }

            // 转发摘要：子机为空；检测到 HAProxy 安装状态时给出运行状态与监听数，否则为"未检测"。
            val forwardingM = metrics.optJSONObject("forwarding")
            val forwarderM = forwardingM?.optJSONObject("haproxy")
            val routeArr = forwardingM?.optJSONArray("routes")
            // A missing routes array yields an empty range, so portList is empty rather than null.
            val portList = (0 until (routeArr?.length() ?: 0))
                .mapNotNull { idx ->
                    val route = routeArr?.optJSONObject(idx)
                    // Only routes whose source is exactly haproxy contribute ports; objects with
                    // other sources and non-object entries are dropped.
                    if (route?.publicText("source") != "haproxy") return@mapNotNull null
                    val listen = route.publicText("listen")
                    listen.substringAfterLast(':').toIntOrNull()?.takeIf { it in 1..65535 }
                }.distinct().sorted()
            // A non-blank parent_id marks a child host and short-circuits to an empty summary.
            // installed must be a JSON boolean; a string such as "true" is treated as not
            // detected.
            val forwarding = when {
                j.publicText("parent_id").isNotBlank() -> ""
                forwardingM == null || forwardingM.publicText("status") == "unknown" -> "HAProxy 未检测"
                forwarderM == null || forwarderM.opt("installed") !is Boolean -> "HAProxy 未检测"
                forwarderM.optBoolean("installed") == false -> "HAProxy 未安装（上次检测）"
                else -> {
                    val state = when (forwarderM.publicText("service")) {
                        "active" -> "运行中"
                        "inactive", "failed" -> "未运行"
                        else -> "状态未知"
                    }
                    // declared_listeners is truncated by toInt, so 3.0 gives "3 监听" and a missing
                    // value gives the to-be-checked text.
                    val count = number(forwarderM, "declared_listeners")
                        ?.let { "${it.toInt()} 监听" }
                        ?: "监听数待核对"
                    "HAProxy $state · $count（上次检测）"
                }
            }

            val info = metrics.optJSONObject("info")
            val disScope = diskM?.publicText("scope")
            val disEngine = discoveryM?.publicText("engine")
            // Only the exact scope container sets the container flag, which feeds both guestDisk
            // and hostVisibleIo below.
            val isContainer = disScope == "container"

            // 负载：metrics.load 的前 3 项。
            val loadArr = metrics.optJSONArray("load")
            val cores = number(metrics, "cpus")
            val cpuModel = info?.publicText("cpu_model") ?: ""
            // At most the first three entries are kept, and positions are preserved. For example,
            // [0.5, "x", -1, 2] becomes [0.5, null, null]: a string becomes null, and so does a
            // negative number.
            val loadList = (0 until minOf(loadArr?.length() ?: 0, 3)).map { idx ->
                val raw = loadArr?.opt(idx)
                val d = (raw as? Number)?.toDouble()
                if (d != null && d.isFinite() && d >= 0) d else null
            }

            val memUsed = number(memoryM, "used")
            val memTotal = number(memoryM, "total")
            val diskUsed = number(diskM, "used")
            val diskTotal = number(diskM, "total")

            // kind vm overrides the container scope for IO visibility. For example, scope
            // container with kind vm gives guestDisk true and hostVisibleIo false.
            val target = discoveryM?.publicText("kind")
            // 容器磁盘或 vm 都按 guest 磁盘处理。
            val guestDiskFinal = isContainer || target == "vm"
            // 非 vm，且为容器磁盘或 incus/lxc/docker 引擎时，宿主侧可见 IO。
            val hostVisible = target != "vm" && (isContainer || disEngine in listOf("incus", "lxc", "docker"))

            // 网卡名：network.interface 为空时取 probe.network.interface。
            val ioIface = netM?.publicText("interface")
                ?.ifBlank { probeNetM?.publicText("interface") ?: "" }
                ?: probeNetM?.publicText("interface")
                ?: ""
            val netRx = number(netM, "rx_per_second")
            val netTx = number(netM, "tx_per_second")
            // 链路速度：metrics.probe.network.speed_mbps。
            val linkMbps = number(probeNetM, "speed_mbps")
            val ioLatency = number(ioM, "latency_ms")
            // Any latency_state other than idle, including a missing io object, leaves ioIdle
            // false.
            val ioIdle = ioM?.publicText("latency_state") == "idle"
            val ioRead = number(ioM, "read_per_second")
            val ioWrite = number(ioM, "write_per_second")

            // When bridge_summary exists, its checked_at wins, giving 0 if absent, and the
            // top-level bridge_at is ignored.
            val bridgeAt = bridge?.optLong("checked_at") ?: j.optLong("bridge_at")
            // A blank root in bridge_summary falls back to the top-level root.
            val rootPath = (bridge?.publicText("root") ?: "").ifBlank { j.publicText("root") }

            // forwarding detail 拼接：检测时间 + 端口（只来自 HAProxy listen）+ "配置声明"语义提示。
            val fwDetail = when {
                // The detail is empty only for child hosts. The not-detected and not-installed
                // summaries still get a detail, with 未知/未发现 when no port was found.
                forwarding.isBlank() -> ""
                else -> {
                    // A missing forwarding object or at field passes 0 to quotaTime.
                    val checkedAt = quotaTime(forwardingM?.optLong("at") ?: 0L)
                    val portText = portList.joinToString("、").ifBlank { "未知/未发现" }
                    val partialText = if (forwardingM?.publicText("status") == "partial") "清单可能不完整。" else ""
                    "检测时间：$checkedAt；HAProxy端口：$portText。配置声明不等于实时监听或公网放行。$partialText"
                }
            }

            // forecast 摘要：severity 与 title 中非空者以 " · " 连接。
            val forecastObj = j.optJSONObject("forecast_summary")
            // isNotBlank inside buildString checks the builder itself, so the separator appears
            // only when both parts exist. For example, severity warn with a blank title gives
            // warn, and both set gives "warn · title".
            val forecast = if (forecastObj != null) {
                buildString {
                    val severity = forecastObj.publicText("severity")
                    val summary = forecastObj.publicText("title")
                    if (severity.isNotBlank()) append(severity)
                    if (summary.isNotBlank()) {
                        if (isNotBlank()) append(" · ")
                        append(summary)
                    }
                }
            } else {
                ""
            }

            // system lists only non-blank info keys, in a fixed order. boot_uptime is truncated to
            // whole seconds, so 3600.7 gives "3600 秒". A missing info object yields an empty list.
            return HostCardSnapshot(
                cores = cores,
                cpuModel = cpuModel,
                load = loadList,
                memoryUsed = memUsed,
                memoryTotal = memTotal,
                diskUsed = diskUsed,
                diskTotal = diskTotal,
                containerDisk = isContainer,
                guestDisk = guestDiskFinal,
                hostVisibleIo = hostVisible,
                networkInterface = ioIface,
                networkRx = netRx,
                networkTx = netTx,
                linkMbps = linkMbps,
                ioLatency = ioLatency,
                ioIdle = ioIdle,
                ioRead = ioRead,
                ioWrite = ioWrite,
                bridge = status,
                bridgeDetail = bridgeDet,
                bridgeAt = bridgeAt,
                root = rootPath,
                forwarding = forwarding,
                forwardingDetail = fwDetail,
                forecast = forecast,
                discoveryName = discoveryM?.publicText("name") ?: "",
                discoveryEngine = disEngine ?: "",
                system = info?.let { info ->
                    listOf(
                        "os" to "系统",
                        "kernel" to "内核",
                        "arch" to "架构",
                        "virt" to "虚拟化",
                        "hostname" to "主机名",
                        "ip" to "内网 IP",
                        "timezone" to "时区",
                    ).mapNotNull { (key, label) ->
                        info.publicText(key).takeIf { it.isNotBlank() }?.let { "$label：$it" }
                    } + listOfNotNull(number(info, "boot_uptime")?.toLong()?.let { "采集时运行时长：$it 秒" })
                } ?: emptyList(),
            )
        }

    }
}
