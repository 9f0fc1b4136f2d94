/*
 * Pairs each replacement attachment with its requirement by matching code to key, builds a
 * requirement definition for prepareAttachment, and throws IllegalArgumentException when the
 * prepared sizes add up past 41,943,040 bytes.
 */
package com.telberel.mydasma

import android.content.Context

import androidx.compose.runtime.MutableState

internal fun prepareReplacementAttachments(
    replacementAttachments: MutableState<List<SelectedDocumentAttachment>>,
    replaceableRequirements: List<ServiceDocumentRequirement>,
    context: Context,
): List<DocumentApplicationAttachment> =
    replacementAttachments.value.map { attachment ->
        val requirement = replaceableRequirements.first { it.requirementKey == attachment.requirementCode }
        // The lookup above throws NoSuchElementException when no requirement key matches, and an
        // empty allowed list falls back to PDF, JPEG, PNG and WebP.
        prepareAttachment(
            context = context,
            attachment = attachment,
            requirement =
                DocumentRequirementDefinition(
                    code = requirement.requirementKey,
                    label = requirement.label,
                    description = requirement.instructions,
                    required = requirement.required,
                    acceptedMimeTypes = requirement.allowedMimeTypes.ifEmpty { listOf("application/pdf", "image/jpeg", "image/png", "image/webp") },
                    maxBytes = requirement.maxFileSizeBytes,
                ),
        )
    }.also { prepared ->
        require(prepared.sumOf(DocumentApplicationAttachment::sizeBytes) <= 40L * 1024L * 1024L) {
            "Combined replacement files must be 40 MB or less."
        }
    }
