/*
 * Data sent to request a waitlist operation for a document reference.
 */
package com.telberel.mydasma

data class DocumentWaitlistRequest(
    val clientActionId: String,
    val referenceNo: String,
    val operation: String,
    val date: String = "",
    val sessionCode: String = "",
    val rowVersion: Int = 0,
)
