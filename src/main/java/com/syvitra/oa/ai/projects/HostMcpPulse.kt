package com.syvitra.oa.ai.projects

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** Token lifetimes, in days, that an MCP access can be created with. */
internal val HostMcpDayOptions = listOf(7, 30, 90, 365)

/** Remembers MCP configs that may sit on the clipboard; stop() wipes them from it. */
internal object HostMcpPulse {
    private val watched = mutableSetOf<String>()

    fun watch(config: String) = synchronized(watched) { watched += config; Unit }

    fun stop(context: Context) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val current = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
        synchronized(watched) {
            if (current != null && current in watched) clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
            watched.clear()
        }
    }
}
