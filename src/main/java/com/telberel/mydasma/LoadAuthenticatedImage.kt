package com.telberel.mydasma

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads a signed-in image (a complaint photo or the profile photo) off the main thread; only the
 * API's own host and pages are trusted, so the base URL is the app's.
 */
internal suspend fun loadAuthenticatedImage(photoUrl: String, accessToken: String): Bitmap? =
    withContext(Dispatchers.IO) { AuthenticatedImageLoader.load(photoUrl, accessToken, BuildConfig.API_BASE_URL) }
