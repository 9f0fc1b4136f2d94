/*
 * Holds the settings of one document service as an immutable value: identity, purposes,
 * requirements, form fields, fee, appointment timing, notices, payment options and an attachment
 * size cap.
 */
package com.telberel.mydasma

/**
 * Only code and name must be passed, since every other property has a default, so callers can set
 * just what differs by named arguments or copy(). Equality and hashing compare every property,
 * lists included. The attachment cap defaults to 12L * 1024L * 1024L = 12,582,912 bytes, computed
 * as Long.
 */
data class DocumentServiceDefinition(
    val code: String,
    val name: String,
    val serviceType: String = "",
    val description: String = "",
    val category: String = "Official Document",
    val purposes: List<String> = emptyList(),
    val purposeRequired: Boolean = true,
    val requirements: List<DocumentRequirementDefinition> = emptyList(),
    val formFields: List<DocumentFormFieldDefinition> = emptyList(),
    val feeAmount: Double = 0.0,
    val currency: String = "PHP",
    val feeLabel: String = "",
    val feeNote: String = "",
    val processingTime: String = "",
    val validity: String = "",
    val appointmentStage: DocumentAppointmentStage = DocumentAppointmentStage.NONE,
    val appointmentBookingTiming: String = "when_stage_ready",
    val appointmentInstructions: String = "",
    val applicationForOptions: List<String> = listOf("Self", "Minor child", "Bedridden resident", "Incapacitated resident"),
    val representativeAuthorityCode: String = "representative_authority",
    val privacyNotice: DocumentPrivacyNotice = DocumentPrivacyNotice(),
    val citizensCharter: DocumentCitizensCharter = DocumentCitizensCharter(),
    val businessClearanceMode: String = "",
    val specialProgram: String = "",
    val paymentOptions: List<DocumentPaymentOption> = emptyList(),
    val maxTotalAttachmentBytes: Long = 12L * 1024L * 1024L,
    val active: Boolean = true
)
