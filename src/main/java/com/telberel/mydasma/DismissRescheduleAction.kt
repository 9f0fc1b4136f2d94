/*
 * Wraps the shared dismissAction call as a no-argument function object for the reschedule flow. It
 * forwards the same six captured state holders in the same order as DismissCancelAction, so both
 * dismissals behave alike.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState

internal class DismissRescheduleAction(
    private val submitting: MutableState<Boolean>,
    private val activeAction: MutableState<String?>,
    private val selectedSession: MutableState<DocumentAppointmentSession?>,
    private val rescheduleChoiceKey: MutableState<String?>,
    private val cancellationReason: MutableState<String>,
    private val errorMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        dismiss()
    }

    private fun dismiss() = dismissAction(
        submitting,
        activeAction,
        selectedSession,
        rescheduleChoiceKey,
        cancellationReason,
        errorMessage
    )
}
