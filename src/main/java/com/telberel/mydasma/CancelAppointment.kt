/*
 * Sends a cancellation for one appointment through the gateway and reports the outcome by writing
 * into Compose state holders that the caller shares with its UI. The current cancelActionId is
 * replaced only after a successful call, so a retry after a failure sends the same id again.
 * Whatever the outcome, submitting is cleared when the call ends.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun cancelAppointment(
    gateway: DocumentClearanceGateway,
    requestReference: String,
    appointment: DocumentAppointmentPass,
    context: Context,
    cancelActionId: MutableState<String>,
    cancellationReason: MutableState<String>,
    successMessage: MutableState<String?>,
    activeAction: MutableState<String?>,
    errorMessage: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    try {
        val result = gateway.cancel(
            DocumentAppointmentCancelRequest(
                clientActionId = cancelActionId.value,
                referenceNo = requestReference,
                appointmentReference = appointment.reference,
                reason = cancellationReason.value
            )
        )
        // A blank server message such as "  " falls back to the localized cancelled text.
        successMessage.value =
            result.message.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.document_appointment_cancelled)
        activeAction.value = null
        cancellationReason.value = ""
        // A fresh id means the next cancellation counts as a new action rather than a repeat of
        // this one.
        cancelActionId.value = UUID.randomUUID().toString()
    } catch (cancelled: CancellationException) {
        // CancellationException is itself an Exception, so it has to be caught first and rethrown,
        // or coroutine cancellation would be shown as an error.
        throw cancelled
    } catch (error: Exception) {
        errorMessage.value =
            error.message ?: context.getString(R.string.document_appointment_action_failed)
    } finally {
        // This runs on success, on failure and on cancellation alike.
        submitting.value = false
    }
}
