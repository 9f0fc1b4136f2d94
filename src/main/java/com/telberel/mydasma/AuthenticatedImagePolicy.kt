/*
 * Vets remote images before decoding: a photo URL must be https on the API host and point at one
 * of two endpoints beside api.php, the content type must be one of four image types, bodies are
 * read under a byte cap, and source sizes yield a power-of-two sample size. Failures return null
 * or false rather than throwing.
 */
package com.telberel.mydasma

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.util.Locale

internal object AuthenticatedImagePolicy {
    /**
     * 20 MiB, the default cap used by readBounded.
     */
    const val MAX_IMAGE_BYTES: Int = 20 * 1024 * 1024
    const val MAX_SOURCE_DIMENSION: Int = 12_000
    const val MAX_SOURCE_PIXELS: Long = 60_000_000L
    const val OUTPUT_DIMENSION: Int = 1_600

    fun trustedPhotoUrl(photoUrl: String, apiBaseUrl: String): String? {
        val api = httpsOrigin(apiBaseUrl.trim()) ?: return null
        val image = httpsOrigin(photoUrl.trim()) ?: return null
        if (!image.host.equals(api.host, ignoreCase = true)) return null
        val apiPath = api.rawPath ?: return null
        if (!apiPath.endsWith("/api.php") || api.normalize().rawPath != apiPath) return null
        val prefix = apiPath.removeSuffix("api.php")
        val imagePath = image.rawPath ?: return null
        // Any percent escape, or a path that normalize() would change (such as one with dot
        // segments), is refused, so the raw path compared below is exactly the path requested.
        if (imagePath.contains('%') || image.normalize().rawPath != imagePath) return null
        val allowed = setOf(
            "${prefix}citizen_profile_photo.php",
            "${prefix}complaint_attachment.php",
        )
        return if (imagePath in allowed) image.toASCIIString() else null
    }

    fun supportedImageType(contentType: String?): Boolean = contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT) in setOf(
        "image/jpeg",
        "image/png",
        "image/webp",
        "image/gif",
    )

    fun readBounded(
        input: InputStream,
        contentLength: Long,
        maxBytes: Int = MAX_IMAGE_BYTES,
    ): ByteArray? {
        // A negative contentLength, meaning unknown, passes here and the loop enforces the cap
        // instead.
        if (maxBytes <= 0 || contentLength > maxBytes) return null
        val output = ByteArrayOutputStream(minOf(maxBytes, DEFAULT_BUFFER_SIZE * 8))
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read == 0) continue
            // Written as a subtraction so total + read cannot overflow Int; it rejects as soon as
            // the running total would pass maxBytes.
            if (total > maxBytes - read) return null
            output.write(buffer, 0, read)
            total += read
        }
        // An empty body yields null.
        return output.toByteArray().takeIf { it.isNotEmpty() }
    }

    fun sampleSize(
        width: Int,
        height: Int,
        outputDimension: Int = OUTPUT_DIMENSION,
    ): Int? {
        if (width !in 1..MAX_SOURCE_DIMENSION) return null
        if (height !in 1..MAX_SOURCE_DIMENSION) return null
        // Widened to Long so the product cannot overflow; 12000x12000 passes both side checks but
        // fails here.
        if (width.toLong() * height > MAX_SOURCE_PIXELS) return null
        if (outputDimension <= 0) return null
        var sampleSize = 1
        // Ceiling-divides each side and doubles until both fit. Example: 4000x3000 at 1600 gives
        // 2000 wide at 2, then 1000x750 at 4, so 4 is returned.
        while (
            (width + sampleSize - 1) / sampleSize > outputDimension ||
            (height + sampleSize - 1) / sampleSize > outputDimension
        ) {
            sampleSize *= 2
        }
        return sampleSize
    }

    // Accepts only https URLs without user info or fragment, on the default port.
    private fun httpsOrigin(value: String): URI? {
        // Control characters, DEL and backslash are refused before parsing.
        if (
            value.isBlank() ||
            value.any { it.code < 0x20 || it.code == 0x7f || it == '\\' }
        ) return null
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        val scheme = uri.scheme
        // Port -1 means no port was given.
        if (
            !scheme.equals("https", ignoreCase = true) ||
            uri.rawUserInfo != null ||
            uri.rawFragment != null ||
            uri.host.isNullOrBlank() ||
            uri.port !in setOf(-1, 443)
        ) return null
        return uri
    }
}
