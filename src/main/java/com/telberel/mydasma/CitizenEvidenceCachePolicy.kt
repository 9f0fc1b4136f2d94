/*
 * Decides which cache files belong to the evidence store and removes them. A file counts only when
 * its name matches the generated pattern and it sits directly in the citizen-evidence folder under
 * the canonical cache root, with no link redirecting it. clean applies that test, plus the age
 * rule from expired unless all is set.
 */
package com.telberel.mydasma

import java.io.File

object CitizenEvidenceCachePolicy {
    const val DIRECTORY = "citizen-evidence"
    const val RETENTION_MS = 60L * 60 * 1000

    private val ownedName = Regex(
        "evidence-[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\.(?:pdf|png|webp|jpg)"
    )

    fun owns(name: String): Boolean = ownedName.matches(name)

    fun directory(cacheRoot: File): File? = runCatching {
        val root = cacheRoot.canonicalFile
        // Returns null when the folder path resolves elsewhere, as through a symbolic link, or
        // when resolving throws.
        File(root, DIRECTORY).takeIf {
            it.canonicalFile == it.absoluteFile && it.parentFile == root
        }
    }.getOrNull()

    fun ownedFile(cacheRoot: File, file: File): Boolean = runCatching {
        val root = directory(cacheRoot) ?: return false
        file.isFile && owns(file.name) && file.absoluteFile.parentFile == root &&
            file.canonicalFile == file.absoluteFile
    }.getOrDefault(false)

    // Timestamps more than five minutes in the future are treated as expired.
    fun expired(modifiedAt: Long, now: Long): Boolean = modifiedAt <= 0 ||
        modifiedAt > now + 5 * 60 * 1000 || now - modifiedAt > RETENTION_MS

    data class Cleanup(
        val deleted: Int = 0,
        val failedDeletes: Int = 0,
        val failedRevocations: Int = 0
    )

    fun clean(
        cacheRoot: File,
        all: Boolean,
        now: Long,
        revoke: (File) -> Boolean
    ): Cleanup {
        /**
         * A directory that cannot be resolved counts as one failed delete, while a folder that
         * does not exist yet means there is nothing to clean.
         */
        val directory = directory(cacheRoot) ?: return Cleanup(failedDeletes = 1)
        if (!directory.exists()) return Cleanup()
        val children = directory.listFiles() ?: return Cleanup(failedDeletes = 1)
        var deleted = 0
        var failedDeletes = 0
        var failedRevocations = 0
        children.forEach { file ->
            if (!ownedFile(cacheRoot, file)) return@forEach
            if (!all && !expired(file.lastModified(), now)) return@forEach
            // A failed or throwing revoke is counted, yet the file is still deleted.
            if (!runCatching { revoke(file) }.getOrDefault(false)) failedRevocations++
            if (file.delete()) deleted++ else failedDeletes++
        }
        return Cleanup(deleted, failedDeletes, failedRevocations)
    }
}
