/*
 * Renders one instance entry as a rounded surface, highlighted with the primary container color
 * when its id equals currentId; the row content and the onSelect callback are passed on to
 * InstanceSelectionRow.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

class ThumbInstanceItem(
    private val items: List<Instance>,
    private val currentId: Int?,
    private val onSelect: (Instance) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val item = items[i]
        val selected = item.id == currentId
        val shape = RoundedCornerShape(12.dp)
        val cbg = if (selected)
            MaterialTheme.colorScheme.primaryContainer
        else MaterialTheme.colorScheme.surface
        Surface(shape = shape, color = cbg) {
            InstanceSelectionRow(selected, onSelect, item)
        }
    }
}

@Composable
fun LazyItemScope.InstanceItem(instance: Instance, currentId: Int?, onSelect: (Instance) -> Unit) =
    with(ThumbInstanceItem(listOf(instance), currentId, onSelect)) { Content(0) }
