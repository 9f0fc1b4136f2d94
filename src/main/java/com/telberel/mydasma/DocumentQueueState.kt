/*
 * Holds a snapshot of a queue position; both queue numbers may be null, and counts default to
 * zero.
 */
package com.telberel.mydasma

data class DocumentQueueState(
    val queueNumber: Int? = null,
    val status: String = "",
    val counterCode: String = "",
    val peopleAhead: Int = 0,
    val estimatedWaitMinutes: Int = 0,
    val nowServingQueueNumber: Int? = null,
    val serverTime: String = ""
)
