package com.telberel.mydasma

import androidx.compose.runtime.MutableState

/**
 * Closes the reschedule or cancel dialog and forgets its choices. While a change is being sent the
 * dialog stays, so its outcome is not lost.
 */
internal fun dismissAction(
    submitting: MutableState<Boolean>,
    activeAction: MutableState<String?>,
    selectedSession: MutableState<DocumentAppointmentSession?>,
    rescheduleChoiceKey: MutableState<String?>,
    cancellationReason: MutableState<String>,
    errorMessage: MutableState<String?>,
) {
    if (submitting.value) return
    activeAction.value = null
    selectedSession.value = null
    rescheduleChoiceKey.value = null
    cancellationReason.value = ""
    errorMessage.value = null
}
