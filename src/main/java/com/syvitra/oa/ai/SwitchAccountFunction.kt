package com.syvitra.oa.ai

import com.syvitra.oa.ai.projects.ApiQuotaViewModel
import com.syvitra.oa.ai.projects.QuotaAccount

/**
 * Forwards a selected quota account to the quota model's switchAccount, packaged as a
 * single-argument callback.
 */
private class SwitchAccountFunction(private val model: ApiQuotaViewModel) : (QuotaAccount) -> Unit {
    override fun invoke(account: QuotaAccount) {
        model.switchAccount(account)
    }
}
