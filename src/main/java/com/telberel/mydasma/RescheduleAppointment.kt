/*
 * Books a chosen session in place of an existing appointment through the gateway, and reports the
 * outcome through shared Compose state. On success it clears the action, the availability and the
 * selection. A 409 response takes its own recovery path and reloads availability. Other failures
 * only set an error message. submitting is cleared on every exit.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun rescheduleAppointment(
    gateway: DocumentClearanceGateway,
    requestReference: String,
    appointment: DocumentAppointmentPass,
    slot: DocumentAppointmentSession,
    context: Context,
    rescheduleActionId: MutableState<String>,
    successMessage: MutableState<String?>,
    activeAction: MutableState<String?>,
    availability: MutableState<DocumentAppointmentAvailability?>,
    selectedSession: MutableState<DocumentAppointmentSession?>,
    errorMessage: MutableState<String?>,
    resolvedServiceCode: MutableState<String>,
    service: ServiceDetails,
    submitting: MutableState<Boolean>,
) {
    try {
        // The slot's availabilityToken travels with its date and session code, so the gateway
        // receives the exact availability entry the user picked.
        val result = gateway.reschedule(
            DocumentAppointmentRescheduleRequest(
                clientActionId = rescheduleActionId.value,
                referenceNo = requestReference,
                appointmentReference = appointment.reference,
                date = slot.date,
                sessionCode = slot.sessionCode,
                availabilityToken = slot.availabilityToken
            )
        )
        successMessage.value =
            result.message.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.document_appointment_updated)
        activeAction.value = null
        availability.value = null
        selectedSession.value = null
        // The id is renewed only after success or a 409, so a retry after any other failure reuses
        // the same clientActionId.
        rescheduleActionId.value = UUID.randomUUID().toString()
    } catch (error: ApiFailure) {
        // The chosen slot is no longer available; reload the availability.
        if (error.statusCode == 409) {
            // The stale choice is dropped so that the old slot cannot be resubmitted.
            selectedSession.value = null
            // A new id is needed because the next attempt will be for a different slot.
            rescheduleActionId.value = UUID.randomUUID().toString()
            errorMessage.value = context.getString(R.string.document_slot_changed)
            // Availability is reloaded only when a service code is already known. With a blank
            // code, the old availability stays unchanged.
            resolvedServiceCode.value.takeIf { it.isNotBlank() }
                ?.let { serviceCode ->
                    availability.value =
                        try {
                            gateway.loadAvailability(
                                service.barangay,
                                serviceCode,
                                requestReference
                            )
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (loadError: Exception) {
                            // A failed reload leaves availability null instead of replacing the
                            // slot-changed message with a second error.
                            null
                        }
                }
        } else {
            // Any other status, for example a 500, falls back to the generic failure text when the
            // exception has no message.
            errorMessage.value =
                error.message ?: context.getString(R.string.document_appointment_action_failed)
        }
    } catch (cancelled: CancellationException) {
        // This catch does not wrap the ApiFailure branch. A cancellation during the reload is
        // rethrown by the inner catch instead.
        throw cancelled
    } catch (error: Exception) {
        errorMessage.value =
            error.message ?: context.getString(R.string.document_appointment_action_failed)
    } finally {
        submitting.value = false
    }
}
