/*
 * Produces a SHA-256 hex fingerprint of an application's submission fields and decides whether an
 * earlier attempt id may be reused. The fingerprint builds a JSON object from the fields,
 * serializes it with sorted keys, hashes the UTF-8 bytes and hex-encodes the digest.
 * documentAttemptId then compares a stored fingerprint against a freshly reviewed one, so an
 * unchanged request keeps its id.
 */
package com.telberel.mydasma

import java.security.MessageDigest

internal fun DocumentServiceApplication.submissionAttemptFingerprint(): String {
    val body = org.json.JSONObject()
        .put("catalog_version", catalogVersion)
        .put("barangay", barangay)
        .put("subdivision", subdivision)
        .put("address", addressLine)
        .put("service_code", serviceCode)
        .put("service_type", serviceType)
        .put("purpose", purpose)
        .put("contact", contactNo)
        .put("preferred_contact", preferredContact)
        .put("details", org.json.JSONObject(details))
        .put("attachments", org.json.JSONArray().also { array ->
            attachments.forEach { attachment ->
                array.put(org.json.JSONObject()
                    .put("requirement", attachment.requirementCode)
                    .put("name", attachment.displayName)
                    .put("mime", attachment.mimeType)
                    .put("bytes", attachment.sizeBytes)
                    .put("sha256", attachment.sha256))
            }
        })
        .put("appointment_date", appointmentDate)
        .put("appointment_session", appointmentSession)
        .put("appointment_token", appointmentAvailabilityToken)
        .put("payment", paymentChoice)
        .put("privacy_consent", privacyConsent)
        .put("privacy_version", privacyNoticeVersion)
        .put("application_for", applicationFor)
        .put("subject_name", subjectFullName)
        .put("subject_birth_date", subjectBirthDate)
        .put("relationship", relationshipToSubject)
        .put("authority", authorityBasis)
        .put("priority", priorityType)
        .put("ftj_oath", ftjOathAccepted)
        .put("business_use", businessClearanceUse)
        .put("permit_year", permitYear)
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(canonicalFingerprint(body).toByteArray(Charsets.UTF_8))
    // Masking with 0xff turns each signed byte into 0..255, so it prints as two lowercase hex
    // digits; byte -1 becomes "ff", and the 32 bytes give 64 characters.
    return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

// Serializes JSON with sorted object keys so equal content always hashes the same.
private fun canonicalFingerprint(value: Any?): String = when (value) {
    // Kotlin null and JSONObject.NULL both serialize as the literal null.
    null, org.json.JSONObject.NULL -> "null"
    is org.json.JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key ->
        org.json.JSONObject.quote(key) + ":" + canonicalFingerprint(value.opt(key))
    }
    is org.json.JSONArray -> (0 until value.length()).joinToString(",", "[", "]") {
        canonicalFingerprint(value.opt(it))
    }
    is String -> org.json.JSONObject.quote(value)
    else -> value.toString()
}

// Keeps the previous id unless the reviewed request differs from the one it was issued for.
internal fun documentAttemptId(
    previousId: String,
    previousFingerprint: String,
    reviewedFingerprint: String,
    newId: () -> String
): String {
    // A blank stored fingerprint counts as a match: previousId "A" with fingerprint "" returns
    // "A", while a stored "x" against a reviewed "y" calls newId().
    if (previousId.isNotBlank() &&
        (previousFingerprint.isBlank() || previousFingerprint == reviewedFingerprint)
    ) {
        return previousId
    }
    return newId()
}
