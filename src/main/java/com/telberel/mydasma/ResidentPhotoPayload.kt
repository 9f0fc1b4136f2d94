/*
 * Two wrappers over residentEnrollmentPhotoPayload: one runs on the caller's dispatcher, the other
 * on Dispatchers.IO.
 */
package com.telberel.mydasma

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun residentPhotoPayload(context:Context,uri:Uri)=residentEnrollmentPhotoPayload(context, uri)

/**
 * Same result as residentPhotoPayload, but declared String? and run on IO.
 */
internal suspend fun readResidentPhotoPayload(context: Context, uri: Uri): String? =
    withContext(Dispatchers.IO) { residentEnrollmentPhotoPayload(context, uri) }
