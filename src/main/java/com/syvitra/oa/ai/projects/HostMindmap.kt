/*
 * Builds and shows a zoomable mind map of host servers. hostMapNodes flattens servers, their
 * projects and each project's domains into keyed nodes with parent links, and can prune them to
 * search matches plus their ancestors. hostMapLayout turns those nodes into boxes for a
 * left-to-right tree, hiding children by layer and per-node overrides. HostMindmap remembers the
 * nodes, feeds card sizes measured on screen back into the layout, and draws a dot grid and elbow
 * connectors on a Canvas. It places each card as an offset, scaled surface under one shared
 * pan/zoom state, which is saved per subject.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material.icons.outlined.ZoomOut
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * A blank group keeps every server; otherwise a server matches when its group equals the given
 * group, with a blank server group treated as "未分组".
 */
fun hostMapNodes(servers: List<HostServer>, group: String = "", query: String = "") = run {
    val scoped = servers.filter { group.isBlank() || (it.group.ifBlank { "未分组" }) == group }
    val ids = scoped.map { it.id }.toSet()
    // A parent survives only if it names another server in this scope, so a server whose parent is
    // in another group, missing, or itself becomes a root.
    val parents = scoped.associate { s -> s.id to s.parent.takeIf { it in ids && it != s.id }.orEmpty() }.toMutableMap()
    // Break parent cycles so every chain ends at a root.
    ids.forEach { start ->
        var cur = start;
        // Walks up from every id and clears the parent of the first id seen twice, so each chain
        // ends at a root. Example: A→B and B→A; starting at A the walk visits A, then B, then A
        // again, so A's parent is cleared and B stays under A.
        val seen = linkedSetOf<String>()
        while (cur.isNotBlank()) {
            if (!seen.add(cur)) {
                parents[cur] = ""; break
            }; cur = parents[cur].orEmpty()
        }
    }
    val all = mutableListOf<HostMapNode>()
    scoped.forEach { server ->
        val serverKey = "server:${server.id}"
        // Marks servers that declared a parent that was dropped above (out of scope, self, or cut
        // from a cycle), so the card still shows that the link exists.
        val orphan = if (server.parent.isNotBlank() && parents[server.id].isNullOrBlank()) "上级关系未展示" else ""
        all += HostMapNode(
            serverKey,
            parents[server.id]?.takeIf { it.isNotBlank() }?.let { "server:$it" }.orEmpty(),
            0,
            server.id,
            "${server.number} · ${server.name}",
            listOf(orphan, "${server.address}:${server.port}", server.region).filter { it.isNotBlank() }.joinToString(" · "),
            hostStatus(server)
        )
        // Project keys fall back to the path, then the name, when the id is blank, and nest under
        // the server key so equal project ids on different servers stay distinct.
        server.projects.forEach { project ->
            val projectKey = serverKey + ":project:" + project.id.ifBlank { project.path.ifBlank { project.name } }
            all += HostMapNode(
                projectKey,
                serverKey,
                1,
                server.id,
                project.name.ifBlank { "未命名项目" },
                listOf(project.path, project.domains, project.notes).filter { it.isNotBlank() }.joinToString(System.lineSeparator())
            )
            // Domains split on "、", commas and newlines, trimmed, and deduplicated per project, so
            // each domain key under one project is unique.
            project.domains.split('、', ',', '\n').map { it.trim() }.filter { it.isNotBlank() }.distinct().forEach {
                all += HostMapNode(
                    projectKey + ":domain:" + it,
                    projectKey,
                    2,
                    server.id,
                    it,
                    "域名登记"
                )
            }
        }
    }
    // Throws IllegalArgumentException when two nodes share a key, because layout, measured sizes
    // and overrides are all looked up by key.
    require(all.map { it.key }.distinct().size == all.size) { "脑图节点标识重复，未套用其他节点状态" }
    if (query.isBlank()) return@run all
    // Search keeps every node whose title or detail contains the query (case-insensitive) plus its
    // whole ancestor chain; the returned list keeps the original order.
    val byKey = all.associateBy { it.key }
    val visible = linkedSetOf<String>()
    all.filter { it.title.contains(query, true) || it.detail.contains(query, true) }.forEach { match ->
        var cur: HostMapNode? = match
        // The climb stops as soon as a key is already visible, because that node's ancestors were
        // added when it was first reached.
        while (cur != null && visible.add(cur.key)) cur = byKey[cur.parent]
    }
    all.filter { it.key in visible }
}

/**
 * Lays nodes out as a tree growing rightward, in dp. Each subtree gets a vertical band, and each
 * node is centred in its band.
 */
fun hostMapLayout(
    nodes: List<HostMapNode>,
    layer: Int,
    overrides: Map<String, Boolean>,
    searching: Boolean = false,
    sizes: Map<String, DpSize> = emptyMap(),
    columnWidth: Float = 224f
): List<HostMapBox> {
    // Decides which children appear by default. Layer 0 shows only root servers, layer 1 shows all
    // servers, and layer 2 also shows projects; any other layer shows domains too. Roots are
    // always placed whatever the layer.
    fun eligible(node: HostMapNode) = when (layer) {
        0 -> node.kind == 0 && node.parent.isBlank()
        1 -> node.kind == 0
        2 -> node.kind <= 1
        else -> true
    }

    // Uses the measured card height when known, else 140 for servers and 112 for other nodes.
    fun height(node: HostMapNode) = sizes[node.key]?.height?.value ?: if (node.kind == 0) 140f else 112f
    val kids = nodes.groupBy { it.parent }
    val keys = nodes.map { it.key }.toSet()
    // An override of false collapses a node, and true expands all its children; while searching,
    // every child of the pruned set is shown regardless.
    val visibleKids = nodes.associate {
        it.key to (if (overrides[it.key] == false && !searching) emptyList() else (kids[it.key].orEmpty()
            .filter { child -> searching || overrides[it.key] == true || eligible(child) }))
    }
    val memo = mutableMapOf<String, Float>()
    val busy = mutableSetOf<String>()
    // Span is the height of a subtree's band: the larger of the node's own height and its
    // children's spans plus 20 between them. Example: one server of height 140 with two 112-high
    // projects gives 112+112+20=244. The busy set returns the plain height on re-entry instead of
    // recursing forever.
    fun span(node: HostMapNode): Float {
        memo[node.key]?.let { return it }; if (!busy.add(node.key)) return height(node)
        val children = visibleKids[node.key].orEmpty()
        val childWidth = children.sumOf { span(it).toDouble() }.toFloat() + 20f * (children.size - 1).coerceAtLeast(0)
        return maxOf(height(node), childWidth).also { memo[node.key] = it; busy.remove(node.key) }
    }

    val out = mutableListOf<HostMapBox>()
    // x is depth times (columnWidth + 64), so with 320 a project sits at 384. Children stack
    // downward from the band top, 20 apart; walk stops a key from being placed twice.
    fun place(node: HostMapNode, depth: Int, top: Float, walk: MutableSet<String>) {
        if (!walk.add(node.key)) return
        val size = sizes[node.key]
        out += HostMapBox(
            node,
            depth * (columnWidth + 64f),
            top + (span(node) - height(node)) / 2,
            size?.width?.value ?: columnWidth,
            height(node)
        )
        var next = top
        visibleKids[node.key].orEmpty().forEach { place(it, depth + 1, next, walk); next += span(it) + 20f }
    }
    val path = mutableSetOf<String>()
    var top = 0f
    // Roots are nodes whose parent key is not among the nodes, including those whose parent was
    // pruned by search; root bands are separated by 28.
    nodes.filter { it.parent !in keys }.forEach { root -> place(root, 0, top, path); top += span(root) + 28f }
    return out
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HostMindmap(
    servers: List<HostServer>,
    subject: String,
    group: String,
    query: String,
    layer: Int,
    onServer: (String) -> Unit,
    modifier: Modifier = Modifier,
    backupSummary: (HostServer) -> String = { "备份状态未读取" }
) {
    // Every piece of view state is keyed by subject, so switching subject starts again at scale 1,
    // offset 16 dp and no overrides. Offsets are in dp of the screen.
    var scale by rememberSaveable(subject) { mutableFloatStateOf(1f) }
    var offsetX by rememberSaveable(subject) { mutableFloatStateOf(16f) }
    var offsetY by rememberSaveable(subject) { mutableFloatStateOf(16f) }
    val overridesState = rememberSaveable(subject) { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    var overrides by overridesState
    var lastLayer by rememberSaveable(subject) { mutableIntStateOf(layer) }
    var scopeSubject by rememberSaveable(subject) { mutableStateOf<String?>(null) }
    // Overrides are cleared only when the layer really differs from the saved one, so overrides
    // restored with the saved state survive recreation.
    LaunchedEffect(layer) {
        if (lastLayer != layer) {
            overrides = emptyMap(); lastLayer = layer
        }
    }
    val nodes = remember(servers, group, query) { hostMapNodes(servers, group, query) }
    val measurer = rememberTextMeasurer()
    val dense = LocalDensity.current
    val titleStyle = LocalTextStyle.current.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
    val detailStyle = LocalTextStyle.current.copy(fontSize = 14.sp, lineHeight = 20.sp)
    val serverById = servers.associateBy { it.id }
    // Server cards get their lines from hostCardLines, including the backup summary; project and
    // domain cards use their detail as a single line.
    val cardLines = remember(nodes, servers, backupSummary) {
        nodes.associate { node ->
            node.key to if (node.kind == 0) serverById[node.serverId]?.let {
                hostCardLines(
                    it,
                    servers,
                    backupSummary(it)
                )
            }.orEmpty() else listOf(node.detail)
        }
    }
    // Filled by each card's onSizeChanged. A new size changes the state map read by hostMapLayout,
    // so the layout reruns with real heights. The map is replaced whenever nodes, lines or density
    // change.
    val measured = remember(nodes, cardLines, dense) { mutableStateMapOf<String, DpSize>() }
    val boxes = hostMapLayout(nodes, layer, overrides, query.isNotBlank(), measured, 320f)
    val parents = boxes.map { it.node.parent }.toSet()
    val kids = nodes.groupBy { it.parent }
    val density = dense.density
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    val darkTheme = isSystemInDarkTheme()
    val content = modifier.fillMaxSize().clipToBounds().background(MaterialTheme.colorScheme.background)
        .testTag("host-native-mindmap")
    // Zooms around the gesture centroid. Pointer values are in pixels and divided by density to
    // match the dp offsets. Example: going from scale 1 to 1.5 with the offset at 16 and the
    // centroid at 116 gives (16−116)×1.5+116 = −34, so the content point 100 still lands at
    // −34+150=116.
    val gesture = content.pointerInput(subject) {
        detectTransformGestures { centroid, pan, zoom, _ ->
            val next = (scale * zoom).coerceIn(0.3f, 1.8f)
            val ratio = next / scale
            offsetX = (offsetX - centroid.x / density) * ratio + centroid.x / density + pan.x / density
            offsetY = (offsetY - centroid.y / density) * ratio + centroid.y / density + pan.y / density
            scale = next
        }
    }
    BoxWithConstraints(gesture) {
        val width = maxWidth.value
        val height = maxHeight.value
        // Scales so that the right edge of the widest box fits the viewport, clamped to 0.35–1.
        // Vertically it centres the first box, but never pushes its top below a 16 dp margin;
        // maxOf picks whichever offset is larger.
        fun fit() {
            val first = boxes.firstOrNull() ?: return
            val mapW = boxes.maxOf { it.x + it.width }
            scale = (width / mapW).coerceIn(0.35f, 1f); offsetX = 12f
            offsetY = maxOf(16f - first.y * scale, height / 2f - (first.y + first.height / 2f) * scale)
        }

        val layoutScope = "$group|$query|$layer"
        // Repeats fit's calculation when the group, query or layer scope differs from the one
        // saved for this subject; after recreation with the same scope, the user's pan and zoom
        // are kept.
        LaunchedEffect(subject, layoutScope, nodes.isEmpty()) {
            if (scopeSubject != layoutScope && boxes.isNotEmpty()) {
                scale = (width / boxes.maxOf { it.x + it.width }).coerceIn(0.35f, 1f)
                offsetX = 12f
                offsetY =
                    maxOf(16f - boxes.first().y * scale, height / 2f - (boxes.first().y + boxes.first().height / 2f) * scale)
            }
            scopeSubject = layoutScope
        }
        Canvas(Modifier.fillMaxSize()) {
            // Dots every 18 dp, drawn outside the transform. The modulo makes the grid phase
            // follow the pan while the dot spacing ignores scale.
            val grid = 18f * density
            val soft = gridColor.copy(alpha = 0.45f)
            var x = offsetX * density % grid
            while (x < size.width) {
                var y = offsetY * density % grid
                while (y < size.height) {
                    drawCircle(soft, 0.7f * density, Offset(x, y)); y += grid
                }; x += grid
            }
            val byKey = boxes.associateBy { it.node.key }
            // Translates, then scales about the origin, matching how cards are offset and then
            // scaled from their top-left, so lines meet the cards.
            withTransform({
                translate(offsetX * density, offsetY * density); scale(
                scale,
                scale,
                Offset.Zero
            )
            }) {
                boxes.forEach { child ->
                    val parent = byKey[child.node.parent] ?: return@forEach
                    val start = Offset(
                        (parent.x + parent.width) * density,
                        (parent.y + parent.height / 2f) * density
                    )
                    val end = Offset(child.x * density, (child.y + child.height / 2f) * density)
                    val mid = (start.x + end.x) / 2f
                    val lineColor = hostNodeAccent(
                        child.node.kind,
                        darkTheme
                    ).copy(alpha = 0.5f)
                    val stroke = 1f * density / scale
                    // Each connector is an elbow: horizontal from the parent's right-middle to the
                    // midpoint x, vertical to the child's row, then horizontal into the child's
                    // left-middle.
                    drawLine(lineColor, start, Offset(mid, start.y), stroke)
                    drawLine(lineColor, Offset(mid, start.y), Offset(mid, end.y), stroke)
                    drawLine(lineColor, Offset(mid, end.y), end, stroke)
                }
            }
        }
        boxes.forEach { box ->
            val hostX = offsetX + box.x * scale; val hostY = offsetY + box.y * scale
            // Skips cards entirely outside the viewport; they are not composed, and their last
            // measured size stays in the map.
            if (hostX > width || hostY > height || hostX + box.width * scale < 0f || hostY + box.height * scale < 0f) return@forEach
            key(box.node.key) {
                // The layout width is fixed at box.width dp, unaffected by viewport constraints,
                // and graphicsLayer scaling does not change the measured size. onSizeChanged
                // therefore reports unscaled dp, and it writes only on change to avoid a
                // recomposition loop.
                val cardModifier = Modifier.offset {
                    IntOffset(
                        (hostX * density).roundToInt(),
                        (hostY * density).roundToInt()
                    )
                }.graphicsLayer {
                    scaleX = scale
                    scaleY = scale; transformOrigin = TransformOrigin(0f, 0f)
                }.wrapContentSize(Alignment.TopStart, true).requiredWidth(box.width.dp)
                    .onSizeChanged { next -> val size = with(dense) { DpSize(next.width.toDp(), next.height.toDp()) }; if (measured[box.node.key] != size) measured[box.node.key] = size }
                    .combinedClickable(role = Role.Button, onClick = { onServer(box.node.serverId) }, onLongClick = {
                        onServer(box.node.serverId)
                    })
                    .semantics(mergeDescendants = false) {
                        contentDescription = "${box.node.title}，打开节点操作"
                    }
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 0.dp,
                    shadowElevation = 2.dp,
                    border = BorderStroke(
                        1.dp,
                        hostNodeAccent(box.node.kind, darkTheme).copy(alpha = 0.22f)
                    ),
                    modifier = cardModifier
                ) {
                    HostMindmapNodeContent(
                        box,
                        serverById,
                        servers,
                        backupSummary,
                        titleStyle,
                        cardLines,
                        darkTheme,
                        detailStyle,
                        onServer,
                        kids,
                        overridesState,
                        parents
                    )()
                }
            }
        }
        // The message is drawn over the empty canvas when the group or query leaves no nodes.
        if (nodes.isEmpty()) Text("没有匹配的资源", Modifier.align(Alignment.Center), fontSize = 16.sp)
        Row(
            Modifier.align(Alignment.BottomEnd).padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // These buttons use the same 0.3–1.8 bounds as the gesture but leave the offsets
            // unchanged, so they zoom about the canvas origin rather than the viewport centre.
            FilledTonalIconButton({ scale = (scale / 1.2f).coerceAtLeast(0.3f) }) { Icon(Icons.Outlined.ZoomOut, "缩小") }
            FilledTonalIconButton({ scale = (scale * 1.2f).coerceAtMost(1.8f) }) { Icon(Icons.Outlined.ZoomIn, "放大") }
            FilledTonalButton({ fit() }) { Text("适配") }
        }
    }
}
