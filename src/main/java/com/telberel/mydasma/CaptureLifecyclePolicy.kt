/*
 * Decides which camera capture JPEGs may be deleted, and deletes them: either all of them after an
 * authentication lock, or only those past the retention window. Each deletion path resolves
 * canonical paths first. It touches only regular files whose names match the owned pattern and
 * whose canonical parent is the directory itself. The file also holds an attachment check that
 * tests scope, then catalog readiness, then the requirement.
 */
package com.telberel.mydasma

import java.io.File

object CaptureLifecyclePolicy {
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    const val RETENTION_MS: Long = 7L * 24L * 60L * 60L * 1_000L
    /**
     * The whole name must match, so "document-a1.jpg" passes, while "document-.jpg" and
     * "document-a1.JPG" do not.
     */
    private val ownedName = Regex("(?:document|resident-enrollment|household-enrollment)-[A-Za-z0-9-]+\\.jpg")

    fun owns(name: String): Boolean = ownedName.matches(name)

    fun cleanAfterAuthenticationLock(filesDirectory: File) {
        // If either path cannot be canonicalized, nothing is deleted.
        val canonicalRoot = runCatching { filesDirectory.canonicalFile }.getOrNull() ?: return
        val directory = File(filesDirectory, "document-camera")
        val canonicalCaptures = runCatching { directory.canonicalFile }.getOrNull() ?: return
        // Proceeds only when the capture directory resolves directly under the root, so a link
        // pointing elsewhere is refused.
        if (!isCaptureDirectoryContained(canonicalRoot, canonicalCaptures)) return
        clean(directory, all = true)
    }

    internal fun isCaptureDirectoryContained(
        canonicalRoot: File,
        canonicalCaptures: File
    ): Boolean = canonicalCaptures.parentFile == canonicalRoot &&
        canonicalCaptures.name == "document-camera"

    fun clean(directory: File, all: Boolean, now: Long = System.currentTimeMillis()) {
        val canonicalDirectory = runCatching { directory.canonicalFile }.getOrNull() ?: return
        // listFiles gives null for a missing or unreadable directory, and then nothing happens; a
        // failed delete is ignored.
        directory.listFiles()?.forEach { file ->
            if (file.isFile && owns(file.name)) {
                val canonicalChild = runCatching { file.canonicalFile }.getOrNull() ?: return@forEach
                // A child whose canonical parent differs, such as a link out of the directory, is
                // skipped.
                if (canonicalChild.parentFile == canonicalDirectory && (all || expired(file.lastModified(), now))) {
                    file.delete()
                }
            }
        }
    }

    fun deleteOnDisposal(changingConfigurations: Boolean): Boolean = !changingConfigurations

    // Missing timestamps and ones more than five minutes in the future also count as expired.
    fun expired(lastModified: Long, now: Long): Boolean =
        lastModified <= 0L || lastModified > now + 5L * 60L * 1_000L || now - lastModified > RETENTION_MS
}

internal fun pendingAttachmentDecision(
    selectedBarangay: String,
    selectedService: String,
    currentBarangay: String,
    currentService: String,
    catalogReady: Boolean,
    requirementPresent: Boolean
): PendingAttachmentDecision = when {
    // A scope mismatch wins even while the catalog is not ready.
    selectedBarangay != currentBarangay || selectedService != currentService -> PendingAttachmentDecision.REJECT_SCOPE
    !catalogReady -> PendingAttachmentDecision.WAIT_FOR_CATALOG
    !requirementPresent -> PendingAttachmentDecision.REJECT_REQUIREMENT
    else -> PendingAttachmentDecision.ACCEPT
}
