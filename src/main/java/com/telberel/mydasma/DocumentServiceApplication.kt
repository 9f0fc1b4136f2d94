/*
 * Holds one document service request as immutable values: address, chosen service, free-form
 * details, attachments, appointment, payment, consent and the person the request concerns.
 */
package com.telberel.mydasma

/**
 * Callers must supply clientSubmissionId through attachments, plus privacyConsent. Every other
 * field has a default: empty strings, false, permitYear 0, applicationFor "Self", priorityType
 * "Standard" and preferredContact "SMS / Call". As a data class, its equals, hashCode and copy
 * cover every constructor field, including details and attachments.
 */
data class DocumentServiceApplication(
    val clientSubmissionId: String,
    val catalogVersion: String,
    val barangay: String,
    val subdivision: String,
    val addressLine: String,
    val serviceCode: String,
    val serviceName: String,
    val purpose: String,
    val contactNo: String,
    val details: Map<String, String>,
    val attachments: List<DocumentApplicationAttachment>,
    val appointmentDate: String = "",
    val appointmentSession: String = "",
    val appointmentAvailabilityToken: String = "",
    val paymentChoice: String = "",
    val privacyConsent: Boolean,
    val serviceType: String = "",
    val applicationFor: String = "Self",
    val subjectFullName: String = "",
    val subjectBirthDate: String = "",
    val relationshipToSubject: String = "",
    val authorityBasis: String = "",
    val priorityType: String = "Standard",
    val privacyNoticeVersion: String = "",
    val ftjOathAccepted: Boolean = false,
    val businessClearanceUse: String = "",
    val permitYear: Int = 0,
    val preferredContact: String = "SMS / Call",
)
