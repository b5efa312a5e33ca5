/*
 * Turns a per-server content-type function into a lookup by index over a fixed server list.
 */
package com.syvitra.oa.ai.projects

class HostScreenItemsContentType(
    private val `$contentType`: Function1<HostServer, Any?>,
    private val `$serverList`: List<HostServer>
) : Function1<Int, Any?> {
    /**
     * An index outside `$serverList` throws `IndexOutOfBoundsException`.
     */
    override fun invoke(index: Int): Any? = `$contentType`.invoke(`$serverList`[index])
}
