/*
 * Holds one service request's details as an immutable value: its address, category, purpose and
 * contact, the status, fee and document-pickup details, and flags for which citizen actions are
 * allowed. Only the six address and request fields must be passed in. rowVersion defaults to 1,
 * and every other property defaults to an empty string, zero, false, an empty list, null or a new
 * DocumentBookingState.
 */
package com.telberel.mydasma

/**
 * As a data class it compares by value, and copy() can change one property, such as a status,
 * while keeping the rest.
 */
data class ServiceDetails(
    val rowVersion: Int = 1,
    val barangay: String,
    val subdivision: String,
    val addressLine: String,
    val requestCategory: String,
    val purpose: String,
    val preferredContact: String,
    val dueAt: String = "",
    val latestPublicUpdate: String = "",
    val validationStatus: String = "",
    val inspectionStatus: String = "",
    val requiredFee: Double = 0.0,
    val paymentStatus: String = "",
    val canUploadDocuments: Boolean = false,
    val canProvideInformation: Boolean = false,
    val canCorrectApplication: Boolean = false,
    val canCancel: Boolean = false,
    val canConfirmCompleted: Boolean = false,
    val canDispute: Boolean = false,
    val correctionFields: List<ServiceCorrectionField> = emptyList(),
    val documents: List<ServiceDocumentRequirement> = emptyList(),
    val fields: List<RequestDetailField> = emptyList(),
    val nextAction: String = "",
    val claimCode: String = "",
    val documentUrl: String = "",
    val verificationUrl: String = "",
    val appointment: DocumentAppointmentPass? = null,
    val serviceCode: String = "",
    val booking: DocumentBookingState = DocumentBookingState(),
    val paymentMessage: String = "",
    val csmResponse: DocumentCsmResponse? = null,
    val pickupFollowUpMessage: String = "",
    val pickupReminderLevel: String = "",
    val pickupReadyAt: String = ""
)
