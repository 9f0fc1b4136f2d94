/*
 * Paging metadata for a record list, where nextCursor defaults to empty.
 */
package com.telberel.mydasma

data class PublicRecordPageInfo(
    val totalItems: Long,
    val shownItems: Int,
    val hasMore: Boolean,
    val pageSize: Int,
    val nextCursor: String = ""
)
