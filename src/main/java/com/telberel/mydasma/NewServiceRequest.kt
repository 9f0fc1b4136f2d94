/*
 * Holds one service request as an immutable value: address, chosen category and service, purpose,
 * contact, extra details, consent flags, attached documents, and payment and appointment choices.
 */
package com.telberel.mydasma

/**
 * Only the first seven fields must be passed; the rest have defaults, with privacyConsent true but
 * requirementsAcknowledged false.
 */
data class NewServiceRequest(
    val barangay: String,
    val subdivision: String,
    val addressLine: String,
    val category: String,
    val service: String,
    val purpose: String,
    val contactNo: String,
    val details: Map<String, String> = emptyMap(),
    val apiContractVersion: Int = 2,
    val clientSubmissionId: String = "",
    val payloadSha256: String = "",
    val catalogVersion: String = "",
    val serviceCode: String = "",
    val preferredContact: String = "SMS / Call",
    val privacyConsent: Boolean = true,
    val privacyNoticeVersion: String = "",
    val requirementsAcknowledged: Boolean = false,
    val documents: List<ComplaintEvidence> = emptyList(),
    val paymentPreference: String = "",
    val waiverReason: String = "",
    val appointmentHoldReference: String = "",
    val appointmentHoldToken: String = "",
    val appointmentDate: String = "",
    val appointmentSession: String = ""
)
