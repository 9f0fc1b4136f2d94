/*
 * Compresses picked photo URIs on the IO dispatcher, appends them to the shared evidence state up
 * to the file cap, then sets one error message or clears it.
 */
package com.telberel.mydasma

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addComplaintPhotos(
    uris: List<Uri>,
    evidence: MutableState<List<ComplaintEvidence>>,
    context: Context,
    photoError: MutableState<String?>
) {
    // At most 8 photos may be attached to a complaint in total.
    val availableSlots = (EvidenceDraftPolicy.MAX_FILES - complaintScreenEvidence(evidence).size).coerceAtLeast(0)
    // Example: with 6 photos attached and 5 picked, only the first 2 URIs are compressed.
    val selectedUris = uris.take(availableSlots)
    val compressed = withContext(Dispatchers.IO) {
        // Photos that fail to compress come back null and are dropped; each new photo is numbered
        // after the current count, starting at count plus one.
        selectedUris.mapIndexedNotNull { index, uri ->
            complaintEvidencePayload(context, uri, complaintScreenEvidence(evidence).size + index + 1)
        }
    }
    // take(MAX_FILES) keeps the cap even if evidence grew during compression.
    setComplaintScreenEvidence(evidence, (complaintScreenEvidence(evidence) + compressed).take(EvidenceDraftPolicy.MAX_FILES))
    setComplaintScreenPhotoError(
        photoError,
        when {
            // The checks run in order, so a full set reports the cap before any compression or
            // truncation message.
            availableSlots == 0 -> "Maximum of 8 photos already selected."
            compressed.size != selectedUris.size -> "One or more photos could not be compressed. Choose a JPG, PNG, WebP, or GIF image."
            uris.size > availableSlots -> "Only the first 8 photos were selected."
            else -> null
        }
    )
}
