/*
 * Outcomes of a submission check: still processing, a received result, or ready with an id.
 */
package com.telberel.mydasma

internal sealed interface DocumentSubmissionDecision {
    data object Processing : DocumentSubmissionDecision

    data class Received(val result: DocumentSubmissionResult) : DocumentSubmissionDecision

    data class Ready(val clientSubmissionId: String) : DocumentSubmissionDecision
}
