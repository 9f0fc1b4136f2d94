package com.telberel.mydasma

/**
 * Timestamps are epoch millis; an entry exactly 900,000 ms old still counts as fresh.
 */
data class CityPortalCachedPayload(
    val payload: String,
    val etag: String,
    val savedAtMillis: Long
) {
    // Stale when never saved or older than 15 minutes.
    fun isStale(nowMillis: Long = System.currentTimeMillis()): Boolean =
        savedAtMillis <= 0L || nowMillis - savedAtMillis > 900_000L
}
