package com.telberel.mydasma

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Deletes a photo this app took for a requirement. Files the resident picked elsewhere are never
 * touched: only this app's own provider URIs naming a capture file qualify.
 */
internal fun deleteOwnedCameraAttachment(context: Context, attachment: SelectedDocumentAttachment) {
    val uri = Uri.parse(attachment.uri)
    if (uri.authority != "${context.packageName}.fileprovider") return
    val name = uri.lastPathSegment.orEmpty()
    if (!CaptureLifecyclePolicy.owns(name)) return
    File(File(context.filesDir, "document-camera"), name).delete()
}
