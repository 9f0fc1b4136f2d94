package com.telberel.mydasma

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * Downloads a submitted evidence file into the evidence cache and publishes it through the
 * FileProvider for the current session. The token goes only to the API's own https host; a file
 * of another type, of another size than stated, or over 20 MB is not kept.
 */
internal suspend fun downloadCitizenRequestEvidence(
    context: Context,
    downloadUrl: String,
    accessToken: String,
    mimeType: String,
    sizeBytes: Long,
): CitizenEvidenceCache.Download? = withContext(Dispatchers.IO) {
    val url = downloadUrl.toHttpUrlOrNull() ?: return@withContext null
    val api = BuildConfig.API_BASE_URL.toHttpUrlOrNull() ?: return@withContext null
    if (!url.isHttps || !url.host.equals(api.host, ignoreCase = true) || url.port != api.port) return@withContext null
    val extension = when (mimeType.substringBefore(';').trim().lowercase()) {
        "application/pdf" -> "pdf"
        "image/png" -> "png"
        "image/webp" -> "webp"
        "image/jpeg" -> "jpg"
        else -> return@withContext null
    }
    val identity = SecureSessionStore(context).sessionIdentity() ?: return@withContext null
    val file = CitizenEvidenceCache.createFile(context, extension)
    val saved = runCatching {
        val request = Request.Builder().url(url).header("Authorization", "Bearer $accessToken").get().build()
        sensitiveApiHttpClient().newCall(request).execute().use { response ->
            val body = response.body ?: return@use false
            if (!response.isSuccessful) return@use false
            val bytes = body.byteStream().use { it.readNBytes(MAX_EVIDENCE_BYTES + 1) }
            if (bytes.size > MAX_EVIDENCE_BYTES || (sizeBytes > 0 && bytes.size.toLong() != sizeBytes)) return@use false
            file.writeBytes(bytes)
            true
        }
    }.getOrDefault(false)
    if (!saved) {
        file.delete()
        return@withContext null
    }
    CitizenEvidenceCache.publish(context, file, identity)
}

/** Hands a published evidence file to a viewer; false when nothing could open it. */
internal fun openCitizenRequestEvidence(
    context: Context,
    download: CitizenEvidenceCache.Download,
    mimeType: String,
): Boolean = CitizenEvidenceCache.open(context, download, mimeType)

private const val MAX_EVIDENCE_BYTES = 20 * 1024 * 1024
