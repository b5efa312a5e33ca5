package com.syvitra.oa.ai

/**
 * Keeps the prefix of [previous] that comes before the first item whose id
 * also appears in [latest], then appends [latest]. If no id overlaps, all of
 * [previous] is kept. An empty [latest] returns [previous] unchanged.
 */
internal fun <T> progressiveHistoryPreview(previous: List<T>, latest: List<T>, id: (T) -> String): List<T> {
    if (latest.isEmpty()) return previous
    // The set gives constant-time lookups while scanning previous.
    val serverIds = latest.map(id).toSet()
    val overlap = previous.indexOfFirst { serverIds.contains(id(it)) }
    // Example: previous [a,b,c], latest [c,d] gives overlap 2, keeping [a,b], so the result is
    // [a,b,c,d].
    val preserved = if (overlap >= 0) previous.take(overlap) else previous
    return preserved + latest
}
