/*
 * Holds everything a new complaint carries in read-only properties: the nine location, category,
 * priority, contact and description fields must be given, while photos, submission metadata,
 * incident timing and emergency flags default when omitted.
 */
package com.telberel.mydasma

/**
 * As a data class, instances with equal fields compare equal, and copy() can change some fields
 * while keeping the rest. Note that privacyConsent and safeToContact default to true, and the
 * other flags to false.
 */
data class NewComplaint(
    val barangay: String,
    val subdivision: String,
    val addressLine: String,
    val landmark: String,
    val category: String,
    val priority: String,
    val contactNo: String,
    val preferredContact: String,
    val description: String,
    val photos: List<ComplaintEvidence> = emptyList(),
    val apiContractVersion: Int = 2,
    val clientSubmissionId: String = "",
    val payloadSha256: String = "",
    val privacyConsent: Boolean = true,
    val privacyNoticeVersion: String = "",
    val email: String = "",
    val incidentTimeStatus: String = "unknown",
    val incidentDate: String = "",
    val incidentTime: String = "",
    val emergencyTriageNote: String = "",
    val emergencySafetyAcknowledged: Boolean = false,
    val immediateDanger: Boolean = false,
    val called911: Boolean = false,
    val incidentActive: Boolean = false,
    val peopleAtRisk: Boolean = false,
    val safeToContact: Boolean = true,
    val incidentLocationMode: String = "listed",
    val reportedArea: String = ""
)
