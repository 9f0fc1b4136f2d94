package com.telberel.mydasma

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

/**
 * A new file for the camera to write the resident's or the house's photo into, under the owned
 * names that CaptureLifecyclePolicy cleans, shared through the app's FileProvider.
 */
internal fun createResidentEnrollmentCameraPhoto(context: Context, house: Boolean): Uri {
    val directory = File(context.filesDir, "document-camera").apply { check(isDirectory || mkdirs()) }
    val prefix = if (house) "household-enrollment" else "resident-enrollment"
    val file = File(directory, "$prefix-${UUID.randomUUID()}.jpg").also { check(it.createNewFile()) }
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/**
 * Deletes an enrollment camera photo once it is no longer needed. Only this app's own capture
 * files are touched; any other URI (or none) is left alone.
 */
internal fun deleteResidentEnrollmentCameraPhoto(context: Context, uri: Uri?) {
    if (uri == null || uri.authority != "${context.packageName}.fileprovider") return
    val name = uri.lastPathSegment ?: return
    if (uri.path != "/document_camera/$name" || !CaptureLifecyclePolicy.owns(name)) return
    File(File(context.filesDir, "document-camera"), name).delete()
}
