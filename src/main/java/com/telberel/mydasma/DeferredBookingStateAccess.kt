package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import java.util.UUID

// The later-booking card's state, written from the suspend actions that outlive one composition.

/** The id a booking or waitlist join is sent under; kept until it succeeds, so a retry is recognised. */
internal fun deferredBookingActionId(actionId: MutableState<String>): String =
    actionId.value.ifBlank { UUID.randomUUID().toString().also { actionId.value = it } }

internal fun setDeferredBookingActionId(actionId: MutableState<String>, value: String) {
    actionId.value = value
}

internal fun setDeferredBookingMessage(message: MutableState<String?>, value: String?) {
    message.value = value
}

internal fun setDeferredBookingError(error: MutableState<String?>, value: String?) {
    error.value = value ?: "The booking could not be saved. Please try again."
}

internal fun setDeferredBookingSelected(selected: MutableState<DocumentAppointmentSession?>, value: DocumentAppointmentSession?) {
    selected.value = value
}

internal fun setDeferredBookingSubmitting(submitting: MutableState<Boolean>, value: Boolean) {
    submitting.value = value
}
