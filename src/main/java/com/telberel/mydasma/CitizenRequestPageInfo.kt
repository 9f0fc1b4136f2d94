/*
 * Holds cursor paging state; the defaults describe an empty, final page of twenty.
 */
package com.telberel.mydasma

data class CitizenRequestPageInfo(
    val nextCursor: String = "",
    val hasMore: Boolean = false,
    val pageSize: Int = 20,
    val totalItems: Int = 0
)
