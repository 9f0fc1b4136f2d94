/*
 * Sends a "leave" waitlist request for one reference and reports the outcome through Compose
 * state. The server message goes to message, an exception's message goes to error, and submitting
 * is cleared at the end either way.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import java.util.UUID

internal class LeaveWaitlistAction(
    private val gateway: DocumentClearanceGateway,
    private val requestReference: String,
    private val waitlist: DocumentWaitlistState,
    private val actionId: MutableState<String>,
    private val message: MutableState<String?>,
    private val error: MutableState<String?>,
    private val submitting: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            // rowVersion comes from the waitlist snapshot given at construction, and
            // clientActionId is the id held right now.
            val result = gateway.manageWaitlist(
                DocumentWaitlistRequest(
                    clientActionId = actionId.value,
                    referenceNo = requestReference,
                    operation = "leave",
                    rowVersion = waitlist.rowVersion
                )
            )
            message.value = result.message
            // A fresh id for the next waitlist action.
            actionId.value = UUID.randomUUID().toString()
        } catch (e: Exception) {
            // On failure actionId is not replaced, so a retry sends the same client action id
            // again.
            error.value = e.message
        } finally {
            // The finally block runs after success and after a caught exception, so submitting
            // always ends false.
            submitting.value = false
        }
    }
}
