/*
 * Immutable value for an enrollment task under correction: status, requested fields, a correction
 * note, string-keyed current values and optional verification progress.
 */
package com.telberel.mydasma

/**
 * Callers may omit the last two properties, since verificationProgress defaults to null.
 */
data class ResidentEnrollmentTask(
    val id: Long,
    val reference: String,
    val status: String,
    val requestedFields: List<ResidentEnrollmentRequestedField>,
    val correctionNote: String,
    val currentValues: Map<String, String>,
    val correctionRequestedAt: String,
    val verificationProgress: ResidentVerificationProgress? = null,
    val officialResidentNumber: String = "",
)
