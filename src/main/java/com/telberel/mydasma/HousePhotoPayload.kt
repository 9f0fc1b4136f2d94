/*
 * Builds a house photo payload with the same resident enrollment photo helper.
 */
package com.telberel.mydasma

import android.content.Context
import android.net.Uri

internal suspend fun housePhotoPayload(context:Context,uri:Uri)=residentEnrollmentPhotoPayload(context, uri)
