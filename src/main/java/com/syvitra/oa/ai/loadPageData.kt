/*
 * Builds a paged query for /notes and sends it as the given identity through callAs.
 */
package com.syvitra.oa.ai

import org.json.JSONObject

suspend fun loadPageData(targetPage: Int, pageSize: Int, keyword: String, viewModel: NotesViewModel, identity: Settings.AuthSnapshot): JSONObject {
    val query = buildString {
        append("?page=$targetPage&page_size=$pageSize")
        // A blank keyword adds no q parameter; otherwise it is trimmed before encoding.
        if (keyword.isNotBlank()) {
            append("&q=").append(viewModel.encode(keyword.trim()))
        }
    }
    return viewModel.api.callAs(identity, "GET", "/notes$query")
}
