/*
 * Books the chosen slot for a request reference through the gateway and writes the outcome into
 * Compose state. Success stores the server message, renews the action id with a random UUID and
 * clears the selected session. Failure stores the exception message, and a 409 status also reloads
 * the slots using the same state holders.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun submitDeferredBooking(
    gateway: DocumentClearanceGateway,
    requestReference: String,
    slot: DocumentAppointmentSession,
    actionId: MutableState<String>,
    message: MutableState<String?>,
    selected: MutableState<DocumentAppointmentSession?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    service: ServiceDetails,
    context: Context,
    serviceName: String,
    availability: MutableState<DocumentAppointmentAvailability?>,
    bookingChoiceKey: MutableState<String?>,
    submitting: MutableState<Boolean>
) {
    try {
        // The date, session code and availability token all come from the slot. The action id is
        // read from actionId state, which is renewed only after success, so a resubmission after a
        // failure reuses the same id.
        val result = gateway.book(
            DocumentAppointmentBookRequest(
                clientActionId = deferredBookingActionId(actionId),
                referenceNo = requestReference,
                date = slot.date,
                sessionCode = slot.sessionCode,
                availabilityToken = slot.availabilityToken
            )
        )
        setDeferredBookingMessage(message, result.message)
        setDeferredBookingActionId(actionId, UUID.randomUUID().toString())
        setDeferredBookingSelected(selected, null)
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancelling the calling coroutine is not shown as a booking error.
        throw cancelled
    } catch (e: Exception) {
        setDeferredBookingError(error, e.message)
        // The slot was taken in the meantime: reload availability
        if (e is ApiFailure && e.statusCode == 409) {
            deferredBookingLoadSlots(
                scope = scope,
                loading = loading,
                error = error,
                service = service,
                context = context,
                gateway = gateway,
                requestReference = requestReference,
                serviceName = serviceName,
                availability = availability,
                bookingChoiceKey = bookingChoiceKey,
                selected = selected
            )
        }
    } finally {
        // Runs on success, failure and cancellation alike.
        setDeferredBookingSubmitting(submitting, false)
    }
}
