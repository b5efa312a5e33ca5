package com.syvitra.oa.ai

import java.io.File

/**
 * Adapts the activity's file opener into a (File) -> Unit function.
 */
private class OpenFileFunction(private val activity: MainActivity) : (File) -> Unit {
    override fun invoke(file: File) {
        activity.openFile(file)
    }
}
