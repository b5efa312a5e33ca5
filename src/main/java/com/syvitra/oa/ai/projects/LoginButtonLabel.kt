/*
 * Chooses the login button's text from whether the account already has a unified identity.
 */
package com.syvitra.oa.ai.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.syvitra.oa.ai.Settings

@Composable
internal fun RowScope.LoginButtonLabel(account: Settings) {
    // A non-null identity gives the re-login label; null gives the plain login label.
    Text(
        text = if (account.unifiedIdentity() != null) "重新登录" else "登录"
    )
}
