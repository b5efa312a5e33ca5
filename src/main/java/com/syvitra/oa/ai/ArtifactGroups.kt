/*
 * Derives grouping and search results for artifact lists from file names and paths alone.
 */
package com.syvitra.oa.ai

/** 资料页按文件后缀分组、本地过滤的纯逻辑（不碰 org.json）。 */
object ArtifactGroups {
    /** 取文件名后缀（小写，不含点）；隐藏文件(.开头)/无后缀返回空串。 */
    fun extensionOf(name: String): String {
        val dot = name.lastIndexOf('.')
        // dot <= 0 covers both no dot (-1) and a leading dot, so ".gitignore" gives 0 and returns
        // ""; a trailing dot as in "a." also ends up empty.
        if (dot <= 0) return ""
        return name.substring(dot + 1).trim().lowercase()
    }

    /** 分组标题：空后缀归"无后缀"。 */
    fun labelOf(extension: String): String =
        if (extension.isBlank()) "无后缀" else extension.uppercase()

    /** 按后缀分组；组内保持原顺序，组按后缀名排、无后缀组置底。 */
    fun group(items: List<Artifact>): List<Pair<String, List<Artifact>>> =
        items.groupBy { extensionOf(it.name) }
            .toSortedMap(compareBy({ it.isEmpty() }, { it }))
            .map { (ext, list) -> ext to list }

    /** 本地模糊过滤（文件名或路径包含关键字，忽略大小写）。 */
    fun filter(items: List<Artifact>, query: String): List<Artifact> {
        // A blank query returns the input list itself, unfiltered.
        val q = query.trim().lowercase()
        if (q.isBlank()) return items
        return items.filter {
            it.name.lowercase().contains(q) || it.path.lowercase().contains(q)
        }
    }
}
