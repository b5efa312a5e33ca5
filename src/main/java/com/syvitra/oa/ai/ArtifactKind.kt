/*
 * Maps a file name to a display category by looking up the extension produced by
 * ArtifactGroups.extensionOf in a fixed table.
 */
package com.syvitra.oa.ai

/** 按扩展名给资料分类（纯逻辑）。未知后缀一律归"文件"。 */
object ArtifactKind {
    /**
     * This list of pairs is scanned in order on every lookup, and no extension appears twice, so
     * the order never changes a result. Keys are lowercase to match the lowercased extension, so
     * "Report.PDF" yields "PDF 文档", while ".bashrc", whose extension is empty, falls through to
     * "文件".
     */
    private val kinds: List<Pair<String, String>> = listOf(
        "pdf" to "PDF 文档",
        "doc" to "Word 文档", "docx" to "Word 文档",
        "xls" to "表格", "xlsx" to "表格", "csv" to "表格", "tsv" to "表格",
        "ppt" to "演示文稿", "pptx" to "演示文稿",
        "png" to "图片", "jpg" to "图片", "jpeg" to "图片", "gif" to "图片",
        "webp" to "图片", "bmp" to "图片", "svg" to "图片",
        "mp4" to "视频", "mov" to "视频", "webm" to "视频", "avi" to "视频",
        "mp3" to "音频", "wav" to "音频", "m4a" to "音频", "flac" to "音频",
        "zip" to "压缩包", "tar" to "压缩包", "gz" to "压缩包", "7z" to "压缩包", "rar" to "压缩包",
        "html" to "网页", "htm" to "网页",
        "css" to "样式表", "scss" to "样式表", "less" to "样式表",
        "js" to "脚本", "ts" to "脚本", "sh" to "脚本", "py" to "脚本",
        "go" to "源码", "rs" to "源码", "java" to "源码", "kt" to "源码", "c" to "源码", "cpp" to "源码",
        "json" to "数据·配置", "yaml" to "数据·配置", "yml" to "数据·配置", "toml" to "数据·配置", "xml" to "数据·配置",
        "md" to "文本", "txt" to "文本", "log" to "文本",
        "epub" to "电子书", "mobi" to "电子书",
    )

    /** 后缀小写；未知/无后缀统一归"文件"。 */
    fun labelOf(name: String): String =
        kinds.firstOrNull { it.first == ArtifactGroups.extensionOf(name) }?.second ?: "文件"
}
