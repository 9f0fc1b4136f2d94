package com.telberel.mydasma

/**
 * Private, so only code in this file can build or read it.
 */
private data class ResidentEnrollmentEvidencePayload(
    val originalName: String,
    val mimeType: String,
    val base64Data: String,
)
