/*
 * Downloads a profile photo over HTTPS with the bearer token and decodes it into a size-limited
 * Bitmap, returning null on any refusal or failure. AuthenticatedImagePolicy checks the URL,
 * content type, byte count, sample size and final dimensions.
 */
package com.telberel.mydasma

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.net.URL

import javax.net.ssl.HttpsURLConnection

internal object AuthenticatedImageLoader {
    fun load(
        photoUrl: String,
        accessToken: String,
        apiBaseUrl: String = "https://citizen-portal.example/sites/bims/public/api.php"
    ): Bitmap? {
        if (accessToken.isBlank()) return null

        val url = AuthenticatedImagePolicy.trustedPhotoUrl(photoUrl, apiBaseUrl) ?: return null
        val connection = try {
            // The as? cast yields null for a connection that is not HTTPS, which ends the load.
            URL(url).openConnection() as? HttpsURLConnection
        } catch (_: Exception) {
            null
        } ?: return null

        return try {
            connection.requestMethod = "GET"
            // Redirects are not followed, so the token goes only to the URL that passed the policy
            // check.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 12_000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "image/jpeg, image/png, image/webp, image/gif")
            connection.setRequestProperty("Authorization", "Bearer $accessToken")

            if (connection.responseCode != 200 ||
                !AuthenticatedImagePolicy.supportedImageType(connection.contentType)
            ) {
                return null
            }

            val bytes = connection.inputStream.use { stream ->
                AuthenticatedImagePolicy.readBounded(stream, connection.contentLengthLong)
            } ?: return null
            // The first pass reads only the dimensions, so the policy can pick inSampleSize before
            // any pixels are allocated.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val sampleSize = AuthenticatedImagePolicy.sampleSize(bounds.outWidth, bounds.outHeight) ?: return null
            val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions) ?: return null
            // A bitmap still larger than OUTPUT_DIMENSION is recycled and dropped.
            if (bitmap.width > AuthenticatedImagePolicy.OUTPUT_DIMENSION || bitmap.height > AuthenticatedImagePolicy.OUTPUT_DIMENSION) {
                bitmap.recycle()
                null
            } else {
                bitmap
            }
        } catch (_: Exception) {
            // Any transport or decode failure yields no image.
            null
        } catch (_: OutOfMemoryError) {
            // An out-of-memory error during decoding also yields null.
            null
        } finally {
            // Runs on every path, including the early returns inside the try.
            connection.disconnect()
        }
    }
}
