/*
 * Feed UI state: current page, loading and unavailable flags, and paging and retry callbacks.
 */
package com.telberel.mydasma

internal data class PublicRecordFeedState(
    val value: PublicRecordsPage? = null,
    val loading: Boolean = false,
    val unavailable: Boolean = false,
    val loadMore: () -> Unit = {},
    val retry: () -> Unit = {}
)
