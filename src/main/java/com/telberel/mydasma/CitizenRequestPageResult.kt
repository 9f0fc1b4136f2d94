/*
 * Pairs one page of citizen requests with its paging state and optional counts.
 */
package com.telberel.mydasma

data class CitizenRequestPageResult(
    val requests: List<CitizenRequest>,
    val page: CitizenRequestPageInfo,
    val requestCounts: CitizenRequestCounts? = null
)
