package com.syvitra.oa.ai.projects

import android.app.Application
import org.json.JSONObject

class DomainViewModel @JvmOverloads constructor(
    app: Application,
    client: NativeProjectClient = NativeProjectClient(NativeProject.DOMAIN),
) : NativeProjectViewModel(app, NativeProject.DOMAIN, client) {
    /**
     * Reads back an inspect option ({method, path}, the shape of a pending record): it becomes the
     * selected task, and the read also reconciles the local pending records against its receipt.
     */
    fun selectInspectOption(option: JSONObject) {
        val path = option.optString("path"); val method = option.optString("method", "GET")
        inspect(path, method)
    }
}
