package com.telberel.mydasma

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/**
 * Decodes with decodeProfilePhoto, the same decoder used for profile photos.
 */
suspend fun residentPhotoPreview(context: Context, uri: Uri): Bitmap = decodeProfilePhoto(context, uri)
