/*
 * Turns a per-server key function into a lookup by index over a fixed server list.
 */
package com.syvitra.oa.ai.projects

class HostScreenItemsKey(
    private val `$key`: Function1<HostServer, Any>,
    private val `$serverList`: List<HostServer>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = `$key`.invoke(`$serverList`[index])
}
