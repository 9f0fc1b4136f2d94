package com.telberel.mydasma

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.MimeTypeMap

/**
 * Built only by residentEnrollmentEvidencePayload below; the submission reads it.
 */
internal data class ResidentEnrollmentEvidencePayload(
    val originalName: String,
    val mimeType: String,
    val base64Data: String,
)

private val residentEvidenceMimeTypes = setOf("image/jpeg", "image/png", "image/webp", "application/pdf")

/**
 * Null for a file that is not a JPG, PNG, WebP or PDF, is empty, or is larger than 10 MB; the
 * caller turns that into the message that names those limits.
 */
internal fun residentEnrollmentEvidencePayload(context: Context, uri: Uri): ResidentEnrollmentEvidencePayload? = runCatching {
    val resolver = context.contentResolver
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    } ?: uri.lastPathSegment.orEmpty()
    val mimeType = resolver.getType(uri)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
    if (mimeType !in residentEvidenceMimeTypes) return@runCatching null
    // One byte past the limit is read, so an oversized file is known without reading all of it.
    val bytes = resolver.openInputStream(uri)?.use { it.readNBytes(10 * 1024 * 1024 + 1) } ?: return@runCatching null
    if (bytes.isEmpty() || bytes.size > 10 * 1024 * 1024) return@runCatching null
    ResidentEnrollmentEvidencePayload(name, mimeType!!, Base64.encodeToString(bytes, Base64.NO_WRAP))
}.getOrNull()
