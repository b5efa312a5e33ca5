/*
 * Picks the switch button caption for a quota account, where the reauthorization check outranks
 * the pending flag.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.SwitchButtonLabel(
    account: QuotaAccount,
    pending: Boolean,
) {
    Text(
        text = when {
            // This is checked first, so an account that is pending and also needs reauthorization
            // shows this label.
            account.requiresReauthorization() -> "需授权"
            pending -> "待核对"
            else -> "切换"
        },
        fontSize = 15.sp,
    )
}
