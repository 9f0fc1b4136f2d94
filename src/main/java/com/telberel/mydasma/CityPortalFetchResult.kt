/*
 * Bundles one fetch outcome: an optional parsed feed, its raw payload, an etag and a not-modified
 * flag.
 */
package com.telberel.mydasma

data class CityPortalFetchResult(
    val feed: CityPortalFeed? = null,
    val rawPayload: String = "",
    val etag: String = "",
    val notModified: Boolean = false
)
