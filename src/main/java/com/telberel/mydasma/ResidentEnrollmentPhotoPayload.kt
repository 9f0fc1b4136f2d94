package com.telberel.mydasma

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * A camera photo as the enrollment sends it: decoded, scaled to at most 1600 px on its longer side
 * and sent as base64 JPEG. Null when the photo can't be read.
 */
internal fun residentEnrollmentPhotoPayload(context: Context, uri: Uri): String? = runCatching {
    val bitmap = decodeProfilePhoto(context, uri) ?: return@runCatching null
    val scale = minOf(1f, 1600f / maxOf(bitmap.width, bitmap.height))
    val scaled = if (scale < 1f) {
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    } else {
        bitmap
    }
    val bytes = ByteArrayOutputStream().use { output ->
        check(scaled.compress(Bitmap.CompressFormat.JPEG, 85, output))
        output.toByteArray()
    }
    Base64.encodeToString(bytes, Base64.NO_WRAP)
}.getOrNull()
