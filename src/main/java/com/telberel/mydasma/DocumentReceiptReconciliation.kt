/*
 * Decides from the server's receipt state what to do with an earlier submission identifier: return
 * the saved result, wait, reuse the id, or get a new one from newId. Lookup runs first without the
 * fresh flag, and runs again with it only when that answer is NOT_RECEIVED and the fingerprints
 * differ.
 */
package com.telberel.mydasma

internal suspend fun reconcileDocumentSubmission(
    previousId: String,
    previousFingerprint: String,
    reviewedFingerprint: String,
    lookup: suspend (id: String, fresh: Boolean) -> DocumentSubmissionReceipt,
    newId: () -> String
): DocumentSubmissionDecision {
    // A blank id throws IllegalArgumentException before any lookup runs.
    require(previousId.isNotBlank())

    val first = lookup(previousId, false)
    when (first.state) {
        DocumentReceiptState.RECEIVED -> return reconcileDocumentSubmissionReceived(first)
        DocumentReceiptState.PROCESSING -> return DocumentSubmissionDecision.Processing
        DocumentReceiptState.CLOSED -> return DocumentSubmissionDecision.Ready(newId())
        DocumentReceiptState.NOT_RECEIVED -> {
            // A blank previous fingerprint never matches here, so it always forces the second
            // lookup.
            if (previousFingerprint.isNotBlank() && previousFingerprint == reviewedFingerprint) {
                return DocumentSubmissionDecision.Ready(previousId)
            }
        }
    }

    // The reviewed draft does not match the earlier one, so look the old
    // identifier up again with the fresh flag set before continuing.
    val closing = lookup(previousId, true)
    return when (closing.state) {
        DocumentReceiptState.RECEIVED -> reconcileDocumentSubmissionReceived(closing)
        DocumentReceiptState.PROCESSING -> DocumentSubmissionDecision.Processing
        DocumentReceiptState.CLOSED -> DocumentSubmissionDecision.Ready(newId())
        // A second NOT_RECEIVED, after the fresh lookup, ends in ApiFailure instead of picking an
        // id.
        DocumentReceiptState.NOT_RECEIVED -> throw ApiFailure(
            "The earlier upload could not be closed safely. Keep your draft and check again."
        )
    }
}

private fun reconcileDocumentSubmissionReceived(receipt: DocumentSubmissionReceipt): DocumentSubmissionDecision.Received {
    // A null result or a blank reference throws ApiFailure.
    return DocumentSubmissionDecision.Received(
        receipt.result?.takeIf { it.reference.isNotBlank() }
            ?: throw ApiFailure("The saved request could not be confirmed. Check My Requests before sending again.")
    )
}
