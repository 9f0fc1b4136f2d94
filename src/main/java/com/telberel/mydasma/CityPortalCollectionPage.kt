/*
 * Immutable page of entries carrying its page number, page size and a hasMore flag.
 */
package com.telberel.mydasma

data class CityPortalCollectionPage(
    val entries: List<CityPortalEntry>,
    val page: Int,
    val pageSize: Int,
    val hasMore: Boolean
)
