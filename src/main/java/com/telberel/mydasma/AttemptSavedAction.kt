/*
 * Saves the form's Compose state as a flat string map through draftStore.saveBeforeSubmission
 * under draftKey and returns that call's Boolean. Each MutableState is read only when invoke runs,
 * so one instance captures whatever the user has entered by then. The detail map and the
 * attachment list become JSON strings through stringMapJson and attachmentsJson. With no
 * appointment selected, both appointment keys are stored as empty strings. privacy_consent is
 * written as "0" and submission_unconfirmed as "1" on every save, next to the fingerprint given at
 * construction.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * draftKey and fingerprint are plain strings fixed at construction. Saving under a different
 * fingerprint therefore needs a new instance, while the state holders follow later edits.
 */
internal class AttemptSavedAction(
    private val draftStore: EncryptedFormDraftStore,
    private val draftKey: String,
    private val fingerprint: String,
    private val currentStep: MutableIntState,
    private val barangay: MutableState<String>,
    private val subdivision: MutableState<String>,
    private val addressLine: MutableState<String>,
    private val serviceCode: MutableState<String>,
    private val purpose: MutableState<String>,
    private val contactNo: MutableState<String>,
    private val paymentChoice: MutableState<String>,
    private val clientSubmissionId: MutableState<String>,
    private val detailValues: MutableState<Map<String, String>>,
    private val attachments: MutableState<List<SelectedDocumentAttachment>>,
    private val selectedAppointment: MutableState<DocumentAppointmentSession?>
) {
    // Stores the form before sending, marked as an unconfirmed submission attempt.
    suspend operator fun invoke(): Boolean = draftStore.saveBeforeSubmission(
        draftKey,
        mapOf(
            "step" to currentStep.intValue.toString(),
            "barangay" to barangay.value,
            "subdivision" to subdivision.value,
            "address_line" to addressLine.value,
            "service_code" to serviceCode.value,
            "purpose" to purpose.value,
            "contact_no" to contactNo.value,
            "payment_choice" to paymentChoice.value,
            "privacy_consent" to "0",
            "client_submission_id" to clientSubmissionId.value,
            "last_attempted_fingerprint" to fingerprint,
            "submission_unconfirmed" to "1",
            "details_json" to stringMapJson(detailValues.value),
            "attachments_json" to attachmentsJson(attachments.value),
            "appointment_date" to (selectedAppointment.value?.date.orEmpty()),
            "appointment_session" to (selectedAppointment.value?.sessionCode.orEmpty())
        )
    )
}
