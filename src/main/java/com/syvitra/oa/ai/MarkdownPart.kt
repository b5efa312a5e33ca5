/*
 * Variants a markdown splitter can emit, each carrying its raw text plus a language or href where
 * relevant.
 */
package com.syvitra.oa.ai

/** 分段结果：文本段、围栏代码块（带语言标签）、行内代码与链接。 */
sealed class MarkdownPart {
    data class Text(val text: String) : MarkdownPart()
    data class CodeBlock(val text: String, val lang: String) : MarkdownPart()
    data class InlineCode(val text: String) : MarkdownPart()
    data class Link(val text: String, val href: String) : MarkdownPart()
}
