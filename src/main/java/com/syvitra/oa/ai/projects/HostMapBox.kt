/*
 * Places a map node at x, y in a box that defaults to 224 by 100.
 */
package com.syvitra.oa.ai.projects

data class HostMapBox(
    val node: HostMapNode,
    val x: Float,
    val y: Float,
    val width: Float = 224f,
    val height: Float = 100f
)
