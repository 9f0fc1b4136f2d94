package com.telberel.mydasma

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/**
 * Describes a picked file from what its provider reports; a plain file URI falls back to its name
 * and length. The type comes from the provider, else from the name's extension.
 */
internal fun readSelectedDocumentAttachment(
    context: Context,
    uri: Uri,
    requirementCode: String,
): SelectedDocumentAttachment {
    var name = ""
    var size = -1L
    runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                name = cursor.getString(0).orEmpty()
                if (!cursor.isNull(1)) size = cursor.getLong(1)
            }
        }
    }
    if (uri.scheme == "file") {
        val file = File(uri.path.orEmpty())
        if (name.isBlank()) name = file.name
        if (size < 0) size = file.length()
    }
    name = name.ifBlank { uri.lastPathSegment.orEmpty().ifBlank { "document" } }
    val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull()
        ?: when (name.substringAfterLast('.', "").lowercase()) {
            "pdf" -> "application/pdf"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            else -> "application/octet-stream"
        }
    return SelectedDocumentAttachment(requirementCode, uri.toString(), name, mime, size.coerceAtLeast(0))
}
