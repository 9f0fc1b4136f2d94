/*
 * Turns server workflow data into a display model and builds SHA-256 fingerprints of service
 * requests, complaints and request actions. For the display model, each server field is used only
 * when the contract version matches and the field passes its own check; otherwise that field comes
 * from a fallback stage derived from the plain status string. Every fingerprint goes through
 * requestSha256. canonicalPayloadSha256 covers the request content, and
 * submissionAttemptFingerprint wraps that digest with per-attempt data such as appointment holds,
 * uploads and emergency flags.
 */
package com.telberel.mydasma

import java.security.MessageDigest
import java.util.Locale

/**
 * A workflow carrying any other contractVersion has every field replaced by the status fallback,
 * and isOverdue becomes false.
 */
const val CITIZEN_REQUEST_API_CONTRACT_VERSION = 2

/**
 * Fields are checked one by one, so the result can mix server and fallback values. Example:
 * version 2, stageCount 30 and progressPercent 55 give stageCount 5 from the fallback but progress
 * 55 from the server.
 */
fun CitizenRequestWorkflow.presentation(fallbackStatus: String): CitizenRequestWorkflowPresentation {
    val fallback = fallbackStatus.fallbackWorkflow()
    val contractOk = contractVersion == CITIZEN_REQUEST_API_CONTRACT_VERSION
    val totalStages = stageCount.takeIf { contractOk && it in 1..20 } ?: fallback.stageCount
    // Bounded by totalStages, which may already be the fallback's 5, so a server index of 7 with a
    // rejected stageCount falls back too; the fallback's index is kept below the server's count.
    val safeStageIndex = stageIndex.takeIf { contractOk && it in 0 until totalStages } ?: fallback.stageIndex.coerceAtMost(totalStages - 1)
    val safeProgress = progressPercent.takeIf { contractOk && it in 0..100 } ?: fallback.progressPercent
    // The outcome is trimmed and lowercased before the whitelist check, so " Active " is accepted
    // as "active"; any other word falls back.
    val safeOutcome = outcome.trim()
        .lowercase(Locale.ROOT)
        .takeIf { contractOk && it in setOf("active", "completed", "rejected", "cancelled", "withdrawn") }
        ?: fallback.outcome
    // A blank date counts as absent. When both dates are present, the citizen reply deadline takes
    // priority over the office target for both the label and the date.
    val replyDueAt = citizenReplyDueAt.takeIf { contractOk && it.isNotBlank() }
    val officeSlaDueAt = officeSlaDueAt.takeIf { contractOk && it.isNotBlank() }
    return CitizenRequestWorkflowPresentation(
        stageCode = stageCode.takeIf { contractOk && it.isNotBlank() } ?: fallback.stageCode,
        stageLabel = stageLabel.takeIf { contractOk && it.isNotBlank() } ?: fallback.stageLabel,
        progressPercent = safeProgress,
        stageIndex = safeStageIndex,
        stageCount = totalStages,
        outcome = safeOutcome,
        nextAction = (nextAction.takeIf { contractOk }.orEmpty().trim().lowercase(Locale.ROOT)),
        nextActionLabel = nextActionLabel.takeIf { contractOk && it.isNotBlank() } ?: "",
        deadlineLabel = if (replyDueAt != null) "Reply by" else if (officeSlaDueAt != null) "Office service target" else "",
        deadlineAt = replyDueAt ?: officeSlaDueAt ?: "",
        isOverdue = contractOk && isOverdue
    )
}

/**
 * Matches a legacy status case-insensitively after trimming and maps it to a five-stage default;
 * several words share one stage. An unknown status keeps its untrimmed original text as the label,
 * with index 0 and progress 0, or "Status available" when blank. Example: " For Payment " maps to
 * stage action, 80 percent, index 3.
 */
private fun String.fallbackWorkflow() = when (trim().lowercase(Locale.ROOT)) {
    "pending", "received", "submitted" -> FallbackRequestStage("received", "Received", 20, 0, "active")
    "assigned", "routed" -> FallbackRequestStage("routed", "Routed", 40, 1, "active")
    "processing", "in progress" -> FallbackRequestStage("action", "In progress", 80, 3, "active")
    "resolved", "completed" -> FallbackRequestStage("complete", "Completed", 100, 4, "completed")
    "closed" -> FallbackRequestStage("complete", "Completed", 100, 4, "completed")
    "validation", "for validation", "under review" -> FallbackRequestStage("validation", "Validation", 60, 2, "active")
    "for payment" -> FallbackRequestStage("action", "In progress", 80, 3, "active")
    "ready for pickup", "approved", "for release" -> FallbackRequestStage("release", "Ready for release", 90, 3, "active")
    "released" -> FallbackRequestStage("complete", "Completed", 100, 4, "completed")
    "returned for correction", "needs information", "needs correction" -> FallbackRequestStage("citizen_action", "Your action is needed", 65, 2, "active")
    "rejected", "denied" -> FallbackRequestStage("decision", "Decision issued", 80, 3, "rejected")
    "for feedback" -> FallbackRequestStage("feedback", "Your feedback is needed", 85, 3, "active")
    "cancelled", "withdrawn" -> FallbackRequestStage("cancelled", "Cancelled", 0, 0, "cancelled")
    else -> FallbackRequestStage("status", ifBlank { "Status available" }, 0, 0, "active")
}.let { CitizenRequestWorkflowPresentation(it.code, it.label, it.progress, it.index, 5, it.outcome, "", "", "", "", false) }

/**
 * Fields are added in a fixed order, then the details sorted by key with each key followed by its
 * value, so map iteration order cannot change the digest.
 */
internal fun NewServiceRequest.canonicalPayloadSha256(): String {
    val values = mutableListOf(barangay, subdivision, addressLine, category, service, purpose, contactNo, preferredContact, catalogVersion, serviceCode, privacyNoticeVersion)
    details.toSortedMap().forEach { (key, value) -> values += key; values += value }
    return requestSha256(values)
}

/**
 * Documents are added in list order, so reordering them changes the fingerprint; each file's
 * content enters only as its own digest of the base64 text.
 */
internal fun NewServiceRequest.submissionAttemptFingerprint(): String {
    val values = mutableListOf<String>(canonicalPayloadSha256())
    values += paymentPreference
    values += waiverReason
    values += appointmentHoldReference
    values += appointmentHoldToken
    values += appointmentDate
    values += appointmentSession
    documents.forEach {
        values += it.requirementKey
        values += it.originalName
        values += it.mimeType
        values += requestSha256(listOf(it.base64Data))
    }
    return requestSha256(values)
}

internal fun NewComplaint.canonicalPayloadSha256(): String {
    val values = mutableListOf(barangay, subdivision, addressLine, landmark, category, priority, contactNo, preferredContact, description, privacyNoticeVersion)
    photos.forEach {
        values += it.originalName
        values += it.mimeType
        values += requestSha256(listOf(it.base64Data))
    }
    val payloadDigest = requestSha256(values)
    // The match is exact and case-sensitive. Only "unlisted" rehashes the digest with a fixed tag
    // and the trimmed reported area, so every other mode ignores reportedArea.
    return if (incidentLocationMode == "unlisted") {
        requestSha256(listOf("complaint-location-review-v2", payloadDigest, "unlisted", reportedArea.trim()))
    } else payloadDigest
}

/**
 * Each boolean becomes "1" or "0", so every flag adds exactly one value to the hash.
 */
internal fun NewComplaint.submissionAttemptFingerprint(): String = requestSha256(
    listOf(
        canonicalPayloadSha256(),
        email,
        incidentTimeStatus,
        incidentDate,
        incidentTime,
        emergencyTriageNote,
        if (emergencySafetyAcknowledged) "1" else "0",
        if (immediateDanger) "1" else "0",
        if (called911) "1" else "0",
        if (incidentActive) "1" else "0",
        if (peopleAtRisk) "1" else "0",
        if (safeToContact) "1" else "0"
    )
)

/**
 * The kind and MIME types are lowercased, so inputs that differ only in case hash the same.
 * rowVersion is included, so an identical action against another row version hashes differently.
 */
internal fun CitizenRequestActionInput.canonicalPayloadSha256(): String {
    val values = mutableListOf(
        "citizen_request_action_v2",
        referenceNo.trim(),
        requestKind.trim().lowercase(Locale.ROOT),
        action.wireValue,
        rowVersion.toString(),
        message.trim(),
        privacyNoticeVersion,
        if (privacyConsent) "1" else "0"
    )
    corrections.toSortedMap().forEach { (key, value) ->
        values += key
        values += value
    }
    attachments.forEach { attachment ->
        // A blank requirement key is left out entirely.
        attachment.requirementKey.trim().takeIf { it.isNotBlank() }?.let { values += it }
        values += attachment.originalName.trim()
        values += attachment.mimeType.trim().lowercase(Locale.ROOT)
        values += requestSha256(listOf(attachment.base64Data))
    }
    return requestSha256(values)
}

// Each trimmed value is hashed as "<byte length>:<bytes>\u0000".
private fun requestSha256(values: List<String>): String {
    val digest = MessageDigest.getInstance("SHA-256")
    values.forEach { value ->
        val bytes = value.trim().toByteArray(Charsets.UTF_8)
        // The length prefix and zero byte keep ["ab","c"] and ["a","bc"] distinct, since they feed
        // "2:ab\0" "1:c\0" versus "1:a\0" "2:bc\0".
        digest.update(bytes.size.toString().toByteArray(Charsets.UTF_8))
        digest.update(':'.code.toByte())
        digest.update(bytes)
        digest.update(0.toByte())
    }
    // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
