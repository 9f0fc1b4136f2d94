/*
 * Keeps one encrypted draft per owner and destination, storing form values beside
 * double-underscore metadata: owner, session identity, save time, basis hash, ambiguity flag and
 * submission attempt. A lock and generation map, held in the companion and shared by every
 * instance, order the writes. A save succeeds only at the generation its caller read, while clear
 * and markAmbiguous advance that generation, so stale saves are dropped. read erases drafts that
 * fail the restore rules, and retireConfirmed clears an ambiguous draft once a matching receipt
 * confirms the submission.
 */
package com.telberel.mydasma

import android.content.Context

import org.json.JSONObject

/** Encrypted, TTL-bound, account/session-scoped browser-draft persistence. */
internal class CitizenPortalCheckpointStore(context: Context) {

    private val drafts = EncryptedFormDraftStore(context)
    private val vault = SecureSessionStore(context)

    private fun key(owner: Long, destination: String): String = "portal-text:$owner:$destination"

    fun read(owner: Long, destination: String): CitizenPortalTextCheckpoint? {
        val raw = drafts.read(key(owner, destination))
        // Absent or unparseable metadata becomes 0 or empty, which canRestore rejects, so a
        // corrupt draft is cleared instead of restored.
        val ownerClaim = raw["__owner"]?.toLongOrNull() ?: 0L
        val identityClaim = raw["__identity"].orEmpty()
        val savedAt = raw["__at"]?.toLongOrNull() ?: 0L
        if (!CitizenPortalCheckpointPolicy.canRestore(
                ownerClaim,
                identityClaim,
                savedAt,
                owner,
                vault.sessionIdentity(),
                System.currentTimeMillis(),
            ) ||
            vault.sessionAccountId() != owner
        ) {
            // Clearing a draft that is foreign, expired or tied to another session also advances
            // its generation.
            clear(owner, destination)
            return null
        }
        val basis = raw["__basis"].orEmpty()
        if (!basis.matches(Regex("[0-9a-f]{64}"))) return null // Missing or malformed basis: fail closed.
        val digest = raw["__submission_digest"].orEmpty()
        // An attempt is rebuilt only when a well-formed digest was stored; save writes an empty
        // digest when it has no attempt, so such drafts yield null here.
        val attempt = if (digest.matches(Regex("[0-9a-f]{64}"))) {
            CitizenPortalAttempt(
                raw["__action"].orEmpty(),
                raw["__case"]?.toLongOrNull() ?: 0L,
                raw["__version"]?.toLongOrNull() ?: 0L,
                digest,
            )
        } else {
            null
        }
        // This strips the metadata keys, leaving only the allowed form fields.
        val values = CitizenPortalCheckpointPolicy.values(raw)
        return CitizenPortalTextCheckpoint(basis, values, raw["__ambiguous"] == "1", attempt)
    }

    /**
     * Current generation of the checkpoint for this owner and destination. It advances on
     * clearing and whenever the checkpoint becomes ambiguous.
     */
    fun generation(owner: Long, destination: String): Long = synchronized(lock) {
        // Generations live only in this in-memory map, so they start at 0 again in a new process.
        generations[key(owner, destination)] ?: 0L
    }

    fun save(
        owner: Long,
        identity: String?,
        destination: String,
        basis: String,
        values: Map<String, String>,
        expectedGeneration: Long,
        ambiguous: Boolean = false,
        attempt: CitizenPortalAttempt? = null,
    ): Boolean {
        // Only the link and recovery destinations and a 64-hex-digit basis are accepted. A value
        // map that filters down to nothing is refused too.
        if (destination !in setOf("link", "recovery") ||
            !basis.matches(Regex("[0-9a-f]{64}"))
        ) {
            return false
        }
        val normalized = CitizenPortalCheckpointPolicy.values(values)
        if (normalized.isEmpty()) return false
        var saved = false
        vault.withSessionIdentity(identity) {
            synchronized(lock) {
                // Only the current account may write, at the expected generation, and
                // never over a checkpoint that is already ambiguous.
                if (vault.sessionAccountId() != owner ||
                    generation(owner, destination) != expectedGeneration ||
                    drafts.read(key(owner, destination))["__ambiguous"] == "1"
                ) {
                    saved = false
                } else {
                    val storageKey = key(owner, destination)
                    // The metadata keys come after the filtered values. A missing attempt is
                    // stored as an empty digest with case and version 0.
                    val payload = normalized + mapOf(
                        "__owner" to owner.toString(),
                        "__identity" to identity.orEmpty(),
                        "__at" to System.currentTimeMillis().toString(),
                        "__basis" to basis,
                        "__ambiguous" to if (ambiguous) "1" else "0",
                        "__submission_digest" to attempt?.submissionDigest.orEmpty(),
                        "__action" to attempt?.action.orEmpty(),
                        "__case" to (attempt?.caseId ?: 0L).toString(),
                        "__version" to (attempt?.rowVersion ?: 0L).toString(),
                    )
                    saved = drafts.saveBeforeSubmission(storageKey, payload)
                    if (saved && ambiguous) {
                        // Saving as ambiguous moves the generation on: a draft saved at generation
                        // 3 leaves it at 4, so any later save still expecting 3 fails.
                        generations[storageKey] = expectedGeneration + 1
                    }
                }
            }
        }
        return saved
    }

    /** Marks an existing checkpoint as possibly submitted and advances its generation. */
    fun markAmbiguous(owner: Long, identity: String?, destination: String) {
        vault.withSessionIdentity(identity) {
            synchronized(lock) {
                // The draft stays untouched when the session account, the stored owner or the
                // stored identity differs from the caller's.
                if (vault.sessionAccountId() != owner) return@withSessionIdentity
                val storageKey = key(owner, destination)
                val current = drafts.read(storageKey)
                if (current.isEmpty() ||
                    current["__owner"] != owner.toString() ||
                    current["__identity"] != identity
                ) {
                    return@withSessionIdentity
                }
                drafts.saveBeforeSubmission(storageKey, current + ("__ambiguous" to "1"))
                // Moving the generation on invalidates any save prepared before the draft was
                // marked ambiguous.
                generations[storageKey] = (generations[storageKey] ?: 0L) + 1
            }
        }
    }

    fun retireConfirmed(
        owner: Long,
        identity: String?,
        destination: String,
        receipt: JSONObject,
    ): Boolean {
        var cleared = false
        vault.withSessionIdentity(identity) {
            synchronized(lock) {
                // read may itself clear a foreign or expired draft. The synchronized block inside
                // clear re-enters this same lock without blocking.
                val current = read(owner, destination)
                // Only an ambiguous draft can be retired, and the receipt's time is compared in
                // seconds.
                if (current?.ambiguous == true &&
                    CitizenPortalCheckpointPolicy.confirmed(
                        current.attempt,
                        owner,
                        destination,
                        receipt,
                        System.currentTimeMillis() / 1000L,
                    )
                ) {
                    clear(owner, destination)
                    cleared = true
                }
            }
        }
        return cleared
    }

    fun clear(owner: Long, destination: String) {
        synchronized(lock) {
            val storageKey = key(owner, destination)
            // Clearing advances the generation, so a save still expecting the
            // older generation cannot recreate the draft.
            generations[storageKey] = (generations[storageKey] ?: 0L) + 1
            drafts.clear(storageKey)
        }
    }

    /**
     * The caller's rawBasis, not the stored hash, goes into the payload next to the saved values.
     */
    fun restorePayload(checkpoint: CitizenPortalTextCheckpoint, rawBasis: String): String =
        JSONObject()
            .put("basis", rawBasis)
            .put("values", JSONObject(checkpoint.values))
            .toString()

    private companion object {
        val lock = Any()
        val generations = mutableMapOf<String, Long>()
    }
}
