/*
 * Area options of one barangay, with load status and last request id.
 */
package com.telberel.mydasma

data class ResidentAreaListState(
    val barangay: String,
    val options: List<String>,
    val status: ResidentAreaLoadStatus = ResidentAreaLoadStatus.READY,
    val requestId: Long = 0L,
)
