package com.telberel.mydasma

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

// Announcement pictures are public; redirects are refused so a picture can't lead off its host.
private val announcementImageClient by lazy {
    OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build()
}

private const val ANNOUNCEMENT_IMAGE_MAX_BYTES = 4L shl 20

/** Null for a blank or non-https address, a failed download, an oversized body or a non-image. */
internal fun loadAnnouncementImage(url: String): Bitmap? {
    val address = url.trim().toHttpUrlOrNull()?.takeIf { it.isHttps } ?: return null
    return runCatching {
        announcementImageClient.newCall(Request.Builder().url(address).get().build()).execute().use { response ->
            val body = response.body?.takeIf { response.isSuccessful && it.contentLength() <= ANNOUNCEMENT_IMAGE_MAX_BYTES }
                ?: return null
            val source = body.source()
            source.request(ANNOUNCEMENT_IMAGE_MAX_BYTES + 1)
            if (source.buffer.size > ANNOUNCEMENT_IMAGE_MAX_BYTES) return null
            val bytes = source.buffer.readByteArray()
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }.getOrNull()
}
