package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Prepares every picked file against its requirement in the chosen service. A file whose
 * requirement is no longer published fails, and so does a set over the service's total limit.
 */
internal fun prepareApplicationAttachments(
    context: Context,
    service: DocumentServiceDefinition,
    attachments: List<SelectedDocumentAttachment>,
): List<DocumentApplicationAttachment> = attachments.map { attachment ->
    val requirement = service.requirements.firstOrNull { it.code == attachment.requirementCode }
        ?: throw ApiFailure(context.getString(R.string.document_attachment_reselect))
    prepareAttachment(context, attachment, requirement)
}.also { prepared ->
    if (prepared.sumOf { it.sizeBytes } > service.maxTotalAttachmentBytes) {
        throw ApiFailure("The files together are larger than ${service.maxTotalAttachmentBytes / (1024 * 1024)} MB.")
    }
}

// The submission reads the picked files as they are when it runs.
internal suspend fun prepareAttachments(
    context: Context,
    service: DocumentServiceDefinition,
    attachments: MutableState<List<SelectedDocumentAttachment>>,
): List<DocumentApplicationAttachment> = PreparedAttachmentsAction(context, service, attachments)()
