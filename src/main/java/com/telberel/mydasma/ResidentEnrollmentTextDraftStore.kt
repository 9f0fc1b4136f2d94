/*
 * Keeps an encrypted draft of resident enrollment text fields for each account, visible only while
 * that account owns the session. serverBasis fingerprints a save time and field values. save
 * stores the allowed fields with that fingerprint, a revision and a comparison flag, inside the
 * current session identity, and only when residentDraftCheckpointRevisionCanAdvance accepts the
 * stored and new revisions. read returns the fields only when the fingerprint matches and no
 * comparison is flagged.
 */
package com.telberel.mydasma

import android.content.Context
import java.security.MessageDigest

internal class ResidentEnrollmentTextDraftStore(
    context: Context,
) {
    private val drafts = EncryptedFormDraftStore(context)
    private val vault = SecureSessionStore(context.applicationContext)

    private fun key(accountId: Long) = "resident-text:$accountId"

    fun serverBasis(savedAt: String, values: Map<String, String>): String {
        val material = buildString {
            append(savedAt)
            // Sorting the keys makes the digest independent of map order, and NUL separators split
            // names from values, e.g. {b=2, a=1} feeds savedAt\0a\01\0b\02.
            values.toSortedMap().forEach { (name, value) ->
                append('\u0000').append(name).append('\u0000').append(value)
            }
        }
        // Produces 64 lowercase hex characters.
        return MessageDigest.getInstance("SHA-256")
            .digest(material.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun read(accountId: Long, serverBasis: String): Map<String, String> {
        val checkpoint = readSnapshot(accountId) ?: return emptyMap()
        return checkpoint.values.takeIf {
            checkpoint.serverBasis == serverBasis && !checkpoint.requiresComparison
        }.orEmpty()
    }

    internal fun readSnapshot(accountId: Long): ResidentEnrollmentTextCheckpoint? {
        // Non-positive ids and drafts for any account other than the session's yield null.
        if (accountId <= 0L || vault.sessionAccountId() != accountId) return null
        val stored = drafts.read(key(accountId))
        if (stored.isEmpty()) return null
        return ResidentEnrollmentTextCheckpoint(
            values = stored.filterKeys { it in TEXT_FIELDS },
            serverBasis = stored[SERVER_BASIS].orEmpty(),
            expectedRevision = stored[EXPECTED_REVISION]?.toLongOrNull()?.takeIf {
                // Non-numeric or out-of-range revisions become null instead of failing.
                it in 0..(Int.MAX_VALUE.toLong() - 1L)
            },
            requiresComparison = stored[REQUIRES_COMPARISON] == "true",
        )
    }

    fun save(
        accountId: Long,
        serverBasis: String,
        values: Map<String, String>,
        expectedRevision: Long = 0L,
        requiresComparison: Boolean = false,
    ): Boolean {
        if (accountId <= 0L) return false
        // Fields outside the whitelist are dropped; if none remain, nothing is saved and false is
        // returned.
        val safe = values.filterKeys { it in TEXT_FIELDS }
        if (safe.isEmpty()) return false
        val sessionIdentity = vault.sessionIdentity()
        var saved = false
        // The account is checked again inside the block, and true needs both the block's result
        // and a successful save.
        return vault.withSessionIdentity(sessionIdentity) {
            if (vault.sessionAccountId() != accountId) return@withSessionIdentity
            val existingRevision = drafts.read(key(accountId))[EXPECTED_REVISION]?.toLongOrNull()
            if (!residentDraftCheckpointRevisionCanAdvance(existingRevision, expectedRevision)) {
                return@withSessionIdentity
            }
            // The metadata keys are not in TEXT_FIELDS, so readSnapshot keeps them out of values.
            saved = drafts.saveBeforeSubmission(key(accountId), safe + mapOf(
                SERVER_BASIS to serverBasis,
                EXPECTED_REVISION to expectedRevision.toString(),
                REQUIRES_COMPARISON to requiresComparison.toString(),
            ))
        } && saved
    }

    fun clear(accountId: Long) {
        if (accountId > 0L) drafts.clear(key(accountId))
    }

    private companion object {
        const val SERVER_BASIS = "__resident_server_revision"
        const val EXPECTED_REVISION = "__resident_expected_revision"
        const val REQUIRES_COMPARISON = "__resident_requires_comparison"
        val TEXT_FIELDS = setOf(
            "contact_no", "first_name", "middle_name", "last_name", "suffix", "birth_date",
            "sex", "civil_status", "barangay_name", "registered_locality", "blk_lot", "street", "landmark",
            "household_mode", "relationship_to_head", "occupation", "email", "education_level",
            "voter_status", "privacy_level",
            "membership_effective_date", "membership_reference", "membership_reason",
            "citizen_notes",
        )
    }
}
