/*
 * Declines a waitlist offer by sending operation "decline_offer" with the waitlist's row version
 * and the request reference. Success stores the server message and renews the offer action id.
 * Failure stores the exception message and keeps the id, so a retry sends the same one.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun submitWaitlistDeclineOffer(
    gateway: DocumentClearanceGateway,
    requestReference: String,
    waitlist: DocumentWaitlistState?,
    actionId: MutableState<String>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    submitting: MutableState<Boolean>
) {
    try {
        // When waitlist is null, row version 0 is sent.
        val result = gateway.manageWaitlist(
            DocumentWaitlistRequest(
                clientActionId = waitlistOfferActionId(actionId),
                referenceNo = requestReference,
                operation = "decline_offer",
                rowVersion = waitlist?.rowVersion ?: 0
            )
        )
        setWaitlistOfferMessage(message, result.message)
        setWaitlistOfferActionId(actionId, UUID.randomUUID().toString())
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation is not reported as a decline failure.
        throw cancelled
    } catch (e: Exception) {
        setWaitlistOfferError(error, e.message)
    } finally {
        setWaitlistOfferSubmitting(submitting, false)
    }
}
