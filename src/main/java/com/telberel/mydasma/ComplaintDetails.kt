/*
 * Holds one complaint's location, priority, description, deadline strings and lists of messages,
 * attachments and photos as an immutable Kotlin data class, so a changed value is made with copy.
 */
package com.telberel.mydasma

/**
 * Only the first six properties lack defaults; every other string starts empty, lists empty,
 * rowVersion at 1 and officeSlaRemainingSeconds at 0. Generated equality compares every property,
 * lists included.
 */
data class ComplaintDetails(
    val barangay: String,
    val subdivision: String,
    val addressLine: String,
    val landmark: String,
    val priority: String,
    val description: String,
    val intakeChannel: String = "",
    val incidentTimeStatus: String = "",
    val incidentDate: String = "",
    val incidentTime: String = "",
    val rowVersion: Int = 1,
    val dueAt: String = "",
    val officeSlaDueAt: String = "",
    val officeSlaPausedAt: String = "",
    val officeSlaRemainingSeconds: Long = 0L,
    val citizenResponseDueAt: String = "",
    val correctionRequestedAt: String = "",
    val correctionRespondedAt: String = "",
    val missingFields: List<String> = emptyList(),
    val missingEvidence: List<String> = emptyList(),
    val assignedTo: String = "",
    val assignedAt: String = "",
    val acknowledgedAt: String = "",
    val acknowledgmentDueAt: String = "",
    val feedbackDueAt: String = "",
    val feedbackResponseType: String = "",
    val privacyNoticeVersion: String = "",
    val retentionUntil: String = "",
    val retentionBasis: String = "",
    val messages: List<ComplaintPublicMessage> = emptyList(),
    val attachments: List<ComplaintAttachmentSummary> = emptyList(),
    val photos: List<ComplaintPhoto> = emptyList()
)
