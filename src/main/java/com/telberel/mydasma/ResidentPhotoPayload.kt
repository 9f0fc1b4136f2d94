package com.telberel.mydasma

import android.content.Context
import android.net.Uri

/**
 * This uses the same photo conversion as housePhotoPayload, so both produce identical payloads.
 */
internal suspend fun residentPhotoPayload(context:Context,uri:Uri)=residentEnrollmentPhotoPayload(context, uri)
