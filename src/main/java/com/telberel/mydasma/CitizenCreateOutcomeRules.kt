/*
 * Turns HTTP responses and exceptions from a citizen create into outcomes, and decides when an
 * unconfirmed attempt may be retried.
 */
package com.telberel.mydasma

import org.json.JSONObject

/**
 * Requires a listed status, a JSON content type with parameters ignored, ok false, a non-blank
 * error, and no keys beyond the optional typed ones.
 */
fun canonicalCitizenRejection(statusCode: Int, contentType: String, payload: JSONObject): Boolean =
    statusCode in setOf(400, 401, 403, 404, 413, 422, 429) &&
        contentType.substringBefore(';').trim().equals("application/json", ignoreCase = true) &&
        payload.keys().asSequence().toSet().let { keys ->
            keys.containsAll(setOf("ok", "error")) && keys.all { it in setOf("ok", "error", "code", "purge_local_work") }
        } && (!payload.has("code") || payload.opt("code") is String) &&
        (!payload.has("purge_local_work") || payload.opt("purge_local_work") is Boolean) &&
        payload.opt("ok") == false && payload.opt("error") is String && payload.optString("error").isNotBlank()

fun citizenCreateFailureOutcome(requestStarted: Boolean, failure: Exception): CitizenCreateOutcome =
    if (!requestStarted || failure is ApiFailure && failure.authoritativeRejection) {
        CitizenCreateOutcome.REJECTED
    } else {
        CitizenCreateOutcome.UNCONFIRMED
    }

/**
 * Attempts that are not unconfirmed can always retry; an unconfirmed one needs a non-blank
 * attempted fingerprint equal to the reviewed one.
 */
fun canRetryCitizenAttempt(
    unconfirmed: Boolean,
    attemptedFingerprint: String,
    reviewedFingerprint: String
): Boolean = !unconfirmed ||
    attemptedFingerprint.isNotBlank() && attemptedFingerprint == reviewedFingerprint
