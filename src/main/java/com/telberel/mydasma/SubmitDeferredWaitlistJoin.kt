/*
 * Asks the gateway to put the request on the waitlist for one session, sending operation "join"
 * with that session's date and code. Success stores the server message and renews the action id.
 * Failure stores the exception message and keeps the id for a retry.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun submitDeferredWaitlistJoin(
    gateway: DocumentClearanceGateway,
    requestReference: String,
    session: DocumentAppointmentSession,
    actionId: MutableState<String>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    submitting: MutableState<Boolean>
) {
    try {
        val result = gateway.manageWaitlist(
            DocumentWaitlistRequest(
                clientActionId = deferredBookingActionId(actionId),
                referenceNo = requestReference,
                operation = "join",
                date = session.date,
                sessionCode = session.sessionCode
            )
        )
        setDeferredBookingMessage(message, result.message)
        setDeferredBookingActionId(actionId, UUID.randomUUID().toString())
    } catch (cancelled: CancellationException) {
        // Cancellation propagates instead of becoming an error message.
        throw cancelled
    } catch (e: Exception) {
        setDeferredBookingError(error, e.message)
    } finally {
        // The submitting flag is cleared on every path.
        setDeferredBookingSubmitting(submitting, false)
    }
}
