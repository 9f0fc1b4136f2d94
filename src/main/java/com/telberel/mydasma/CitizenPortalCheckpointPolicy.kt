/*
 * Pure checks for checkpointed form text. values keeps allowed fields, canRestore admits a draft
 * only for the same positive owner and session identity within one day, basis fingerprints raw
 * text, and confirmed matches a server receipt against a recorded attempt.
 */
package com.telberel.mydasma

import java.security.MessageDigest

import org.json.JSONObject

/** Rules for which portal text may be checkpointed, restored and retired. */
object CitizenPortalCheckpointPolicy {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, and a draft must be strictly younger than this.
     */
    const val TTL_MS = 24L * 60L * 60L * 1000L
    private val fields = setOf(
        "first_name", "middle_name", "last_name", "suffix", "birth_date",
        "sex", "barangay_name", "resident_no", "address_line", "reason",
    )

    /**
     * Keys outside the ten field names, including any double-underscore metadata, are dropped, as
     * are values longer than 1500 characters.
     */
    fun values(input: Map<String, String>): Map<String, String> =
        input.entries
            .filter { it.key in fields && it.value.length <= 1500 }
            .associate { it.toPair() }

    /**
     * savedAt in 1..now rejects a zero (absent) or future timestamp; saved at 1000 passes until
     * now reaches 86,401,000.
     */
    fun canRestore(
        owner: Long,
        identity: String,
        savedAt: Long,
        expectedOwner: Long,
        expectedIdentity: String?,
        now: Long,
    ): Boolean = owner > 0 &&
        owner == expectedOwner &&
        identity.isNotBlank() &&
        identity == expectedIdentity &&
        savedAt in 1..now &&
        now - savedAt < TTL_MS

    fun basis(raw: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Masking with 0xff maps negative bytes to 0..255, so each byte gives exactly two
        // lowercase hex digits and the result is 64 characters.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /** Exact match of a committed receipt's scope AND values confirms the browser attempt. */
    fun confirmed(
        attempt: CitizenPortalAttempt?,
        owner: Long,
        destination: String,
        receipt: JSONObject,
        nowSeconds: Long,
    ): Boolean {
        if (attempt == null || !attempt.submissionDigest.matches(Regex("[0-9a-f]{64}"))) {
            return false
        }
        // Absent keys read as 0, so a missing committed id fails the check below; the prior fields
        // default to -1 and never match a recorded 0.
        val committedCaseId = receipt.optLong("committed_case_id")
        val committedVersion = receipt.optLong("committed_row_version")
        val confirmedAt = receipt.optLong("confirmed_at")
        // The receipt must be under 120 seconds old. A new case (caseId 0) accepts any positive
        // committed id, an existing one must keep its id, and the row version must strictly
        // increase.
        return receipt.optInt("version") == 1 &&
            receipt.optLong("owner") == owner &&
            receipt.optString("destination") == destination &&
            receipt.optString("action") == attempt.action &&
            receipt.optLong("prior_case_id", -1L) == attempt.caseId &&
            receipt.optLong("prior_row_version", -1L) == attempt.rowVersion &&
            receipt.optString("submission_hash") == attempt.submissionDigest &&
            confirmedAt in 1..nowSeconds &&
            nowSeconds - confirmedAt < 120 &&
            committedCaseId > 0 &&
            (attempt.caseId == 0L || committedCaseId == attempt.caseId) &&
            committedVersion > attempt.rowVersion
    }
}
