/*
 * A fetched page of reports and actions, with its paging info and check time.
 */
package com.telberel.mydasma

data class PublicRecordsPage(
    val reports: List<TransparencyReport> = emptyList(),
    val actions: List<GovernmentAction> = emptyList(),
    val page: PublicRecordPageInfo,
    val checkedAt: String
)
