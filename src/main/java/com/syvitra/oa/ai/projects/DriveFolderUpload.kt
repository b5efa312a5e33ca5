/*
 * Builds JSON upload plans from content URIs, either as a flat list of picked files or as a
 * recursive walk of a picked document tree. Both plans have the same shape: a generated id, the
 * target parent, a conflict policy, state "prepared", and an entries array. Each entry has its own
 * id, a parent_entry link, a display name, a URI and a folder flag. Both functions query the
 * content resolver synchronously and throw on invalid input or on documents they cannot read.
 */
package com.syvitra.oa.ai.projects

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import org.json.JSONArray
import org.json.JSONObject

fun driveFilesPlan(
    context: Context,
    uris: List<Uri>,
    parent: String,
    policy: String,
): JSONObject {
    // Every check runs before any query, so an empty list, more than 2000 URIs, a repeated URI or
    // an unknown policy fails at once.
    require(uris.size in 1..2000 && uris.size == uris.distinct().size && policy in setOf("skip", "replace", "error"))
    val entries = JSONArray().also { items ->
        uris.forEach { uri ->
            require(uri.scheme == "content")
            // A null cursor reaches error(), and an empty cursor fails the check, so no entry is
            // ever written without a name.
            val name = context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { row ->
                check(row.moveToFirst())
                row.getString(0)
            } ?: error("无法读取所选文件")
            // parent_entry stays empty because picked files have no enclosing folder entry.
            items.put(
                JSONObject()
                    .put("id", NativeProjectViewModel.newRequestId())
                    .put("parent_entry", "")
                    .put("name", name)
                    .put("uri", uri.toString())
                    .put("folder", false),
            )
        }
    }
    return JSONObject()
        .put("id", NativeProjectViewModel.newRequestId())
        .put("parent", parent).put("policy", policy)
        .put("state", "prepared").put("entries", entries)
}

fun driveFolderPlan(
    context: Context,
    tree: Uri,
    parent: String,
    policy: String,
): JSONObject {
    require(policy in setOf("skip", "replace", "error") && tree.scheme == "content")
    val entries = JSONArray()
    val projection = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
    )

    // Depth-first walk of the tree; each entry records the id of the folder entry that contains it.
    fun visit(documentId: String, parentEntry: String, depth: Int, visited: MutableSet<String>) {
        // Depth starts at 0 for the root, so 65 levels fit. The count is checked before each put,
        // so at most 2000 entries are added.
        check(depth <= 64 && entries.length() < 2000) { "文件夹最多64层、2000项，请拆分上传" }
        // The visited set is shared across the whole walk, so a document reached twice throws
        // instead of recursing forever.
        check(visited.add(documentId)) { "文件夹包含重复或循环的文档引用" }
        val documentUri = DocumentsContract.buildDocumentUriUsingTree(tree, documentId)
        val (_, name, mime) = context.contentResolver.query(
            documentUri,
            projection,
            null,
            null,
            null,
        )?.use { row ->
            check(row.moveToFirst())
            Triple(row.getString(0), row.getString(1), row.getString(2))
        } ?: error("无法读取所选目录")
        val folder = mime == DocumentsContract.Document.MIME_TYPE_DIR
        val entryId = NativeProjectViewModel.newRequestId()
        entries.put(
            JSONObject()
                .put("id", entryId)
                .put("parent_entry", parentEntry)
                .put("name", name)
                .put("uri", documentUri.toString())
                .put("folder", folder),
        )
        // Files end the recursion here, after their own entry has been recorded.
        if (!folder) return
        val childUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId)
        context.contentResolver.query(
            childUri,
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID),
            null,
            null,
            null,
        )?.use { children ->
            buildList {
                // Child ids are collected first, so use() closes this cursor before the walk
                // descends into any child.
                while (children.moveToNext()) {
                    check(size < 2000) { "文件夹项目过多" }
                    add(children.getString(0))
                }
            }
        }?.forEach { visit(it, entryId, depth + 1, visited) }
            ?: error("无法枚举所选目录")
    }

    // The root folder gets an entry of its own with an empty parent_entry.
    visit(DocumentsContract.getTreeDocumentId(tree), "", 0, mutableSetOf())
    return JSONObject()
        .put("id", NativeProjectViewModel.newRequestId())
        .put("parent", parent).put("policy", policy)
        .put("tree", tree.toString())
        .put("state", "prepared").put("entries", entries)
}
