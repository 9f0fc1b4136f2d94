/*
 * Decodes a house photo from a URI into a nullable preview bitmap.
 */
package com.telberel.mydasma

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal suspend fun housePhotoPreview(
    context: Context,
    uri: Uri
): Bitmap? {
    return decodeProfilePhoto(context, uri)
}
