package com.telberel.mydasma

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.security.MessageDigest

/**
 * Reads one picked file for upload. The type and size are checked against the requirement before
 * anything is encoded, and at most one byte past the limit is read, so an oversized file is never
 * held whole in memory.
 */
internal fun prepareAttachment(
    context: Context,
    attachment: SelectedDocumentAttachment,
    requirement: DocumentRequirementDefinition,
): DocumentApplicationAttachment {
    if (attachment.mimeType !in requirement.acceptedMimeTypes) {
        throw ApiFailure("${requirement.label}: ${attachment.displayName} is not an accepted file type.")
    }
    val bytes = runCatching {
        context.contentResolver.openInputStream(Uri.parse(attachment.uri))?.use { input ->
            val buffer = java.io.ByteArrayOutputStream()
            val chunk = ByteArray(64 * 1024)
            while (buffer.size() <= requirement.maxBytes) {
                val read = input.read(chunk)
                if (read < 0) break
                buffer.write(chunk, 0, read)
            }
            buffer.toByteArray()
        }
    }.getOrNull()
    // A file that vanished or can't be opened any more must be picked again.
    if (bytes == null || bytes.isEmpty()) {
        throw ApiFailure("${attachment.displayName}: ${context.getString(R.string.document_attachment_reselect)}")
    }
    if (bytes.size > requirement.maxBytes) {
        throw ApiFailure("${requirement.label}: ${attachment.displayName} is larger than ${requirement.maxBytes / (1024 * 1024)} MB.")
    }
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    return DocumentApplicationAttachment(
        requirementCode = requirement.code,
        displayName = attachment.displayName,
        mimeType = attachment.mimeType,
        sizeBytes = bytes.size.toLong(),
        sha256 = digest.joinToString("") { "%02x".format(it.toInt() and 0xff) },
        base64Data = Base64.encodeToString(bytes, Base64.NO_WRAP),
    )
}
