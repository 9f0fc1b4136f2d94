/*
 * Keeps one draft list of evidence items per key as an AES-GCM encrypted JSON file in app-private
 * storage, using a key held in the Android keystore. Each key maps to a file named by its hash,
 * and that name is bound into the ciphertext as associated data. A process-wide lock and per-key
 * generation numbers in the companion let a caller capture a generation and later save only if no
 * clear happened in between. Reads that fail decryption or any validation delete the draft and
 * return an empty list.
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
import org.json.JSONArray
import org.json.JSONObject

class EvidenceDraftStore(context: Context) {
    private val appContext = context.applicationContext
    private val directory = File(appContext.filesDir, "evidence-drafts")

    /**
     * The name is 64 lowercase hex characters plus ".bin", which is the shape clearAll matches
     * when deleting.
     */
    private fun file(key: String): File =
        File(directory, key.sha256() + ".bin")

    private fun String.sha256(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Any exception from decryption or validation lands here; the draft is cleared, which also
     * bumps the key's generation, and an empty list is returned.
     */
    fun read(key: String, contextVersion: String): List<ComplaintEvidence> = synchronized(LOCK) {
        val target = file(key)
        if (!target.exists()) return emptyList()
        runCatching { readDraft(target, contextVersion) }.getOrElse {
            clear(key)
            emptyList()
        }
    }

    private fun readDraft(target: File, contextVersion: String): List<ComplaintEvidence> {
        val encrypted = AtomicFile(target).openRead().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Stops before buffering past the cap rather than after; the failed require is
                // caught by read.
                require(output.size().toLong() + read <= 48_234_560L)
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        // Layout: format byte, 12-byte IV, AES-GCM ciphertext with tag.
        require(encrypted.size >= 29 && encrypted[0] == 1.toByte())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey,
            GCMParameterSpec(128, encrypted.copyOfRange(1, 13))
        )
        // The associated data must equal the name used at save time, so bytes copied from another
        // key's file fail the tag check.
        cipher.updateAAD(target.name.toByteArray(Charsets.UTF_8))
        val root = JSONObject(String(cipher.doFinal(encrypted.copyOfRange(13, encrypted.size)), Charsets.UTF_8))
        // A missing saved_at reads as 0 through optLong before the policy check.
        require(
            EvidenceDraftPolicy.validSavedTime(
                root.optLong("saved_at"),
                System.currentTimeMillis()
            )
        )
        // A draft saved under another context version is rejected, and read then deletes it.
        require(root.optString("context_version") == contextVersion)
        val files = root.getJSONArray("files")
        require(files.length() <= EvidenceDraftPolicy.MAX_FILES)
        // A null from the policy check becomes an exception, so read treats a rejected list like a
        // corrupt file.
        return EvidenceDraftPolicy.checked(
            (0 until files.length()).map { index ->
                files.getJSONObject(index).let { item ->
                    ComplaintEvidence(
                        item.getString("name"),
                        item.getString("mime"),
                        item.getString("data"),
                        item.optString("requirement")
                    )
                }
            }
        ) ?: error("Invalid evidence draft")
    }

    /**
     * The first call for a key records the current clock; later calls return that value until
     * clear or clearAll runs.
     */
    fun generation(key: String): Long = synchronized(LOCK) {
        generations.getOrPut(key) { clock }
    }

    /**
     * Returns false when the generation no longer matches, the policy rejects the items, or
     * writing fails; a generation captured before a clear therefore cannot overwrite the cleared
     * state.
     */
    fun save(
        key: String,
        contextVersion: String,
        items: List<ComplaintEvidence>,
        expectedGeneration: Long = generation(key)
    ): Boolean = synchronized(LOCK) {
        val current = generation(key)
        if (expectedGeneration != current) return false
        // An empty list deletes the file instead of writing one, and the generation moves on like
        // any clear.
        if (items.isEmpty()) {
            clear(key)
            return true
        }
        val checked = EvidenceDraftPolicy.checked(items) ?: return false
        return runCatching {
            require(directory.exists() || directory.mkdirs())
            val root = JSONObject()
                .put("saved_at", System.currentTimeMillis())
                .put("context_version", contextVersion)
                .put(
                    "files",
                    JSONArray().also { array ->
                        checked.forEach { item ->
                            array.put(
                                JSONObject()
                                    .put("name", item.originalName)
                                    .put("mime", item.mimeType)
                                    .put("data", item.base64Data)
                                    .put("requirement", item.requirementKey)
                            )
                        }
                    }
                )
                .toString()
                .toByteArray(Charsets.UTF_8)
            require(root.size <= EvidenceDraftPolicy.MAX_ENCODED_BYTES)
            val target = file(key)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is supplied, so the cipher generates one; it is read back and must be 12 bytes
            // to fit the layout readDraft parses.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val iv = cipher.iv
            require(iv.size == 12)
            // The file name is bound as associated data so drafts cannot be swapped between keys.
            cipher.updateAAD(target.name.toByteArray(Charsets.UTF_8))
            val payload = byteArrayOf(1) + iv + cipher.doFinal(root)
            val atomicFile = AtomicFile(target)
            // AtomicFile writes to a side file and replaces the target only in finishWrite;
            // failWrite drops the partial data so the old draft stays readable.
            val stream = atomicFile.startWrite()
            try {
                stream.write(payload)
                atomicFile.finishWrite(stream)
            } catch (e: Exception) {
                atomicFile.failWrite(stream)
                throw e
            }
            true
        }.getOrElse { false }
    }

    /**
     * Raising the clock and storing it makes every generation captured earlier for this key stale.
     */
    fun clear(key: String) = synchronized(LOCK) {
        clock += 1L
        generations[key] = clock
        AtomicFile(file(key)).delete()
    }

    /**
     * Emptying the map means the next generation call for any key records the new clock, which
     * differs from all earlier values. Only hash-named files and their .bak or .new side files are
     * removed; a missing directory gives null and nothing happens.
     */
    fun clearAll() = synchronized(LOCK) {
        clock += 1L
        generations.clear()
        directory.listFiles()
            ?.filter { item ->
                item.isFile &&
                    item.name.matches(
                        Regex("[0-9a-f]{64}\\.bin(?:\\.bak|\\.new)?")
                    )
            }
            ?.forEach(File::delete)
    }

    /**
     * Created on first read or save.
     */
    private val secretKey: SecretKey by lazy {
        // Building the MasterKey makes sure the key exists in the Android keystore.
        MasterKey.Builder(appContext, ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        KeyStore.getInstance("AndroidKeyStore")
            .apply { load(null) }
            .getKey(ALIAS, null) as SecretKey
    }

    private companion object {
        const val ALIAS = "mydasma_evidence_key_v1"
        val LOCK = Any()
        /**
         * These live in the companion, so every instance in the process shares the lock, clock and
         * generations; none of it is persisted.
         */
        var clock = 1L
        val generations = mutableMapOf<String, Long>()
    }
}
