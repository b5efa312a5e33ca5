/*
 * Renders a tappable header row for one server-library section inside a lazy list, showing the
 * section name and its row count. Tapping the row toggles whether the section is collapsed.
 * Collapsed sections are tracked as a set of section names in shared Compose state, mirrored to
 * SharedPreferences under collapseKey so the choice persists.
 */
package com.syvitra.oa.ai

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ServerLibraryGroupHeader(
	private val group: ServerLibrarySection,
	private val prefs: SharedPreferences,
	private val collapseKey: String,
	private val collapsed: MutableState<Set<String>>
) {
	@Composable
	fun LazyItemScope.GroupHeader() {
		Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable {
			// Toggles by name. With collapsed {"A"}, tapping A gives {} and tapping B gives
			// {"A","B"}. Sections sharing a name toggle together.
			val next =
				if (collapsed.value.contains(group.name)) collapsed.value - group.name else collapsed.value + group.name
			collapsed.value = next
			// The in-memory state is set first so recomposition sees it at once. apply() then
			// writes the same set to preferences without blocking.
			prefs.edit().putStringSet(collapseKey, next).apply()
		}.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
			Text("${group.name} · ${group.rows.size}", Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
			// The icon and its content description use the same collapsed check: ExpandMore while
			// the section is collapsed, ExpandLess while it is open.
			Icon(
				if (collapsed.value.contains(group.name)) Icons.Default.ExpandMore else Icons.Default.ExpandLess,
				if (collapsed.value.contains(group.name)) "展开分组" else "收起分组"
			)
		}
	}
}
