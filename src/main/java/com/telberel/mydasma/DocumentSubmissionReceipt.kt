/*
 * Pairs a receipt state with its result, which is absent by default.
 */
package com.telberel.mydasma

internal data class DocumentSubmissionReceipt(
    val state: DocumentReceiptState,
    val result: DocumentSubmissionResult? = null
)
