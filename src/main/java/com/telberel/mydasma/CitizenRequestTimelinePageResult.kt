/*
 * Pairs a reference number with one page of its timeline events and paging state.
 */
package com.telberel.mydasma

data class CitizenRequestTimelinePageResult(
    val referenceNo: String,
    val events: List<RequestTimelineEvent>,
    val page: CitizenRequestPageInfo
)
