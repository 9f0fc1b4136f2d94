/*
 * Keeps one encrypted retry copy of a resident submission per owner, plus a metadata draft holding
 * its client registration id and a SHA-256 of the body. freeze writes the AES-GCM file only when
 * the session account matches the owner and no id is pending, then saves the metadata. read
 * decrypts the file only when that metadata exists, then checks the owner, id, saved time and
 * hash. clear and clearAll remove copies, and every file and metadata access runs under one shared
 * lock.
 */
package com.telberel.mydasma

import android.content.Context
import android.util.AtomicFile
import androidx.security.crypto.MasterKey
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Keeps an encrypted copy of an unconfirmed resident submission so it can be
 * retried with its original client registration id.
 */
internal class ResidentSubmissionRecoveryStore(context: Context) {
    private val appContext = context.applicationContext
    private val vault = SecureSessionStore(appContext)
    private val drafts = EncryptedFormDraftStore(appContext)
    /**
     * Construction deletes owned files whose last-modified time CaptureLifecyclePolicy reports as
     * expired; other files in the directory are left alone.
     */
    private val directory = File(appContext.filesDir, "resident-submission-recovery").apply {
        synchronized(LOCK) {
            listFiles()
                ?.filter { it.isFile && it.name.matches(OWNED_FILE) }
                ?.filter { CaptureLifecyclePolicy.expired(it.lastModified(), System.currentTimeMillis()) }
                ?.forEach { it.delete() }
        }
    }

    fun pendingId(owner: Long): String? {
        // Non-positive owners and a mismatched session account both read as no pending submission.
        if (owner <= 0L || vault.sessionAccountId() != owner) return null
        return synchronized(LOCK) {
            // A stored id that is not UUID-shaped is treated as absent.
            drafts.read(metadataKey(owner))["client_registration_id"]?.takeIf { it.matches(UUID_PATTERN) }
        }
    }

    fun read(owner: Long): FrozenResidentSubmission? {
        val identity = vault.sessionIdentity()
        var submission: FrozenResidentSubmission? = null
        vault.withSessionIdentity(identity) {
            if (vault.sessionAccountId() != owner) return@withSessionIdentity
            synchronized(LOCK) {
                // pendingId takes LOCK again; Kotlin's synchronized is reentrant, so this does not
                // deadlock. Without metadata, read returns null even if an encrypted file exists.
                val expectedId = pendingId(owner) ?: return@synchronized
                val target = target(owner)
                val ciphertext = AtomicFile(target).openRead().use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        // The stored copy may exceed the plaintext limit by the version byte, IV and tag.
                        check(output.size().toLong() + count <= MAX_BYTES + 64L) { "The encrypted retry copy is too large." }
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }
                // Layout: version byte, 12-byte IV, then the GCM ciphertext with its tag.
                check(ciphertext.size >= 29 && ciphertext[0] == 1.toByte())
                val plain = Cipher.getInstance("AES/GCM/NoPadding").run {
                    init(
                        Cipher.DECRYPT_MODE,
                        secretKey,
                        GCMParameterSpec(128, ciphertext.copyOfRange(1, 13)),
                    )
                    // The file name is authenticated data, so a copy renamed to another owner's
                    // file fails tag verification in doFinal.
                    updateAAD(target.name.toByteArray(Charsets.UTF_8))
                    doFinal(ciphertext.copyOfRange(13, ciphertext.size))
                }
                try {
                    val envelope = JSONObject(String(plain, Charsets.UTF_8))
                    // A failed check throws IllegalStateException, which read does not catch, so
                    // callers get an exception rather than null.
                    check(envelope.getLong("owner") == owner && envelope.getString("id") == expectedId)
                    check(
                        EvidenceDraftPolicy.validSavedTime(
                            envelope.getLong("saved_at"),
                            System.currentTimeMillis(),
                        ),
                    )
                    val body = envelope.getJSONObject("body")
                    check(body.getString("client_registration_id") == expectedId)
                    // The body is serialized again with toString, which freeze also used to
                    // produce the stored hash.
                    check(
                        sha256(body.toString().toByteArray(Charsets.UTF_8)) ==
                            drafts.read(metadataKey(owner))["payload_sha256"],
                    )
                    submission = FrozenResidentSubmission(expectedId, body)
                } finally {
                    // The decrypted bytes are zeroed even when a check above throws.
                    plain.fill(0)
                }
            }
        }
        return submission
    }

    fun freeze(owner: Long, identity: String?, body: JSONObject): Boolean {
        val id = body.optString("client_registration_id")
        if (owner <= 0L || !id.matches(UUID_PATTERN)) return false
        var saved = false
        // saved stays false when the session account differs, so that early return makes freeze
        // return false.
        return vault.withSessionIdentity(identity) {
            if (vault.sessionAccountId() != owner) return@withSessionIdentity
            synchronized(LOCK) {
                // Only one unconfirmed submission per owner: a second freeze throws until clear
                // removes the metadata.
                check(pendingId(owner) == null) {
                    "Check the previous submission before starting another."
                }
                val envelope = JSONObject()
                    .put("owner", owner)
                    .put("id", id)
                    .put("saved_at", System.currentTimeMillis())
                    .put("body", body)
                val plaintext = envelope.toString().toByteArray(Charsets.UTF_8)
                try {
                    // The limit applies to plaintext; read allows 64 extra bytes, which covers the
                    // 29 bytes of version, IV and tag.
                    check(plaintext.size <= MAX_BYTES) { "The resident retry copy is too large." }
                    if (!directory.isDirectory) check(directory.mkdirs())
                    val target = target(owner)
                    val ciphertext = Cipher.getInstance("AES/GCM/NoPadding").run {
                        // No IV is supplied, so the cipher generates one; the check keeps it at
                        // the 12 bytes read expects.
                        init(Cipher.ENCRYPT_MODE, secretKey)
                        check(iv.size == 12)
                        updateAAD(target.name.toByteArray(Charsets.UTF_8))
                        byteArrayOf(1) + iv + doFinal(plaintext)
                    }
                    val atomic = AtomicFile(target)
                    val stream = atomic.startWrite()
                    try {
                        stream.write(ciphertext)
                        atomic.finishWrite(stream)
                    } catch (exception: Exception) {
                        // failWrite discards the partial write before the exception is rethrown.
                        atomic.failWrite(stream)
                        throw exception
                    }
                    saved = drafts.saveBeforeSubmission(
                        metadataKey(owner),
                        mapOf(
                            "client_registration_id" to id,
                            "payload_sha256" to sha256(
                                body.toString().toByteArray(Charsets.UTF_8),
                            ),
                        ),
                    )
                    // Without saved metadata the file would be unreachable by read, so it is
                    // deleted.
                    if (!saved) AtomicFile(target).delete()
                } finally {
                    plaintext.fill(0)
                }
            }
        } && saved
    }

    /**
     * Unlike read and freeze, clear does not compare the session account with the owner.
     */
    fun clear(owner: Long) = synchronized(LOCK) {
        AtomicFile(target(owner)).delete()
        drafts.clear(metadataKey(owner))
    }

    fun clearAll() = synchronized(LOCK) {
        // Only files matching OWNED_FILE are deleted; metadata drafts are not cleared here.
        directory.listFiles()?.filter { it.isFile && it.name.matches(OWNED_FILE) }?.forEach { it.delete() }
    }

    /**
     * Building the MasterKey creates the keystore entry under this alias if needed; the raw
     * SecretKey is then loaded from AndroidKeyStore under the same alias for direct Cipher use.
     */
    private val secretKey by lazy {
        MasterKey.Builder(appContext, "mydasma_resident_retry_key_v1")
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        (KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            .getKey("mydasma_resident_retry_key_v1", null) as SecretKey)
    }

    /**
     * The name is 64 lowercase hex characters plus .bin, so it matches OWNED_FILE.
     */
    private fun target(owner: Long): File =
        File(directory, "${sha256(metadataKey(owner).toByteArray(Charsets.UTF_8))}.bin")

    private fun metadataKey(owner: Long) = "resident-submission:$owner"

    private companion object {
        val LOCK = Any()
        const val MAX_BYTES = 48_234_496
        val UUID_PATTERN = Regex(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}",
        )
        /**
         * The optional suffixes match AtomicFile's backup and new files, so cleanup removes those
         * too.
         */
        val OWNED_FILE = Regex("[0-9a-f]{64}\\.bin(?:\\.bak|\\.new)?")

        /**
         * Each byte is padded to two lowercase hex digits, so a digest is always 64 characters.
         */
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
                "%02x".format(it)
            }
    }
}
