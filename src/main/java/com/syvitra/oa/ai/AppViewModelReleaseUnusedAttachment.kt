/*
 * Deletes a leftover upload file when it sits directly inside the upload root.
 */
package com.syvitra.oa.ai

import java.io.File

/**
 * 删除一个未被使用的上传附件。
 *
 * 只删除直接位于 uploadRoot 下的条目；路径含符号链接或相对段（canonical 与 absolute 不一致）时原样放过。
 */
internal fun AppViewModel.releaseUnusedAttachment(path: String) {
    val file = File(path)
    // For example, root/a.png passes, but root/sub/a.png fails because its parent is root/sub.
    if (file.canonicalFile.parentFile == settings.uploadRoot.canonicalFile &&
        file.canonicalPath == file.absolutePath) {
        file.delete()
    }
}
