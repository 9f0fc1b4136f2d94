package com.telberel.mydasma

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import org.json.JSONArray
import org.json.JSONObject

// Stores the reviewed form with its attempt id before the upload; false when it could not be stored.
internal suspend fun saveAttemptDraft(
    draftStore: EncryptedFormDraftStore,
    key: String,
    fingerprint: String,
    currentStep: Int,
    barangay: String,
    subdivision: String,
    addressLine: String,
    serviceCode: String,
    purpose: String,
    contactNo: String,
    paymentChoice: String,
    clientSubmissionId: String,
    detailValues: Map<String, String>,
    attachments: List<SelectedDocumentAttachment>,
    selectedAppointment: DocumentAppointmentSession?,
): Boolean = runCatching {
    AttemptSavedAction(
        draftStore, key, fingerprint, mutableIntStateOf(currentStep), mutableStateOf(barangay),
        mutableStateOf(subdivision), mutableStateOf(addressLine), mutableStateOf(serviceCode),
        mutableStateOf(purpose), mutableStateOf(contactNo), mutableStateOf(paymentChoice),
        mutableStateOf(clientSubmissionId), mutableStateOf(detailValues), mutableStateOf(attachments),
        mutableStateOf(selectedAppointment),
    )()
}.getOrDefault(false)

internal fun stringMapJson(values: Map<String, String>): String = JSONObject(values).toString()

// Only the file references are kept; the bytes are read again from them at the next upload.
internal fun attachmentsJson(attachments: List<SelectedDocumentAttachment>): String = JSONArray(attachments.map {
    JSONObject().put("requirement_code", it.requirementCode).put("uri", it.uri)
        .put("display_name", it.displayName).put("mime_type", it.mimeType).put("size_bytes", it.sizeBytes)
}).toString()
