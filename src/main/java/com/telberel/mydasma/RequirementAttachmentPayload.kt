package com.telberel.mydasma

import android.content.Context
import android.net.Uri

/**
 * A replacement file for a correction. The office checks it against the requirement, so only the
 * default types and size apply here; a file with no name is called after its place in the list.
 */
internal fun requirementAttachmentPayload(
    context: Context,
    uri: String,
    index: Int,
    requirementCode: String,
): DocumentApplicationAttachment {
    val selected = readSelectedDocumentAttachment(context, Uri.parse(uri), requirementCode)
    return prepareAttachment(
        context,
        selected.copy(displayName = selected.displayName.ifBlank { "document-$index" }),
        DocumentRequirementDefinition(code = requirementCode, label = "Document $index"),
    )
}
