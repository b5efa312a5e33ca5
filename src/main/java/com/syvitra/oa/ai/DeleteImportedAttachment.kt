/*
 * Removes an imported attachment copy from disk, and does nothing when either check in the list is
 * true.
 */
package com.syvitra.oa.ai

import java.io.File
import java.nio.file.Files

// 只删除直接位于上传目录下且不是符号链接的附件副本。
internal suspend fun AppViewModel.deleteImportedAttachment(filePath: String) {
    val imported = File(filePath)
    listOf(
        imported.canonicalFile.parentFile != settings.uploadRoot.canonicalFile,
        Files.isSymbolicLink(imported.toPath()),
    ).let { blocked ->
        if (blocked.none { it }) {
            // The result of delete() is ignored, so a failed delete raises no error.
            imported.delete()
        } else {
        }
    }
}
