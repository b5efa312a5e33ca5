/*
 * Caches model catalogs for up to one minute, keyed by auth snapshot and instance, with at most
 * four entries. Catalogs are stored as strings and parsed again on each hit, so every caller gets
 * its own JSONArray.
 */
package com.syvitra.oa.ai

import android.os.SystemClock
import org.json.JSONArray

class ModelCatalogCache(private val now: () -> Long = { SystemClock.elapsedRealtime() }) {
    private data class Key(val site: String, val identity: String, val epoch: Long, val instance: Int)
    private data class Entry(val json: String, val at: Long)
    private val entries = LinkedHashMap<Key, Entry>()

    @Synchronized fun get(identity: Settings.AuthSnapshot, instance: Int, load: () -> JSONArray): JSONArray {
        val key = Key(identity.site, identity.key, identity.epoch, instance)
        val current = now()
        /**
         * Pruning runs on every call. Negative ages are removed too, so an age of 65000 ms or
         * below 0 is expired.
         */
        entries.entries.removeAll { current - it.value.at !in 0 until TTL_MS }
        entries[key]?.let { return JSONArray(it.json) }
        /**
         * load runs while the lock is held. If it throws, nothing is stored.
         */
        val fresh = load().toString()
        // Keep at most four catalogs; drop the oldest first.
        if (entries.size >= 4) entries.remove(entries.keys.first())
        entries[key] = Entry(fresh, now())
        return JSONArray(fresh)
    }

    @Synchronized fun invalidate() = entries.clear()
    private companion object { const val TTL_MS = 60_000L }
}
