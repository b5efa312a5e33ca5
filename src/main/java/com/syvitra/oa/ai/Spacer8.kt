/*
 * Gives a fixed 8 dp vertical gap between stacked items.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun Spacer8() = Spacer(Modifier.height(8.dp))
