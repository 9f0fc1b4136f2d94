/*
 * Downloads an evidence attachment with the access token and opens it by its MIME type, then
 * records whether that failed and clears the opening id.
 */
package com.telberel.mydasma

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun openCitizenEvidenceAttachment(
    context: Context,
    evidence: CitizenRequestEvidenceAttachment,
    accessToken: String,
    evidenceOpenIssue: MutableState<Boolean>,
    evidenceOpeningId: MutableState<Long?>,
) {
    val opened =
        downloadCitizenRequestEvidence(
            context = context,
            downloadUrl = evidence.downloadUrl,
            accessToken = accessToken,
            mimeType = evidence.mimeType,
            sizeBytes = evidence.fileSize,
        )?.let { openCitizenRequestEvidence(context, it, evidence.mimeType) } == true
    // A null download and a false open both count as failure.
    evidenceOpenIssue.value = !opened
    evidenceOpeningId.value = null
}
