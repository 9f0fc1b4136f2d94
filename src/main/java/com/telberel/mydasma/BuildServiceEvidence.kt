/*
 * Converts picked file URIs into evidence items via citizenRequestActionEvidencePayload, using the
 * requirement's size limit, code prefix and MIME list, or PDF, JPEG, PNG and WebP when that list
 * is empty.
 */
package com.telberel.mydasma

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

/**
 * Numbering continues after the existing evidence: with 2 held, the first chosen URI gets 3, and
 * null results are dropped without renumbering.
 */
internal fun buildServiceEvidence(
    chosen: List<String>,
    context: Context,
    requirement: ServiceCatalogRequirementV2,
    serviceEvidence: MutableState<List<ComplaintEvidence>>,
): List<ComplaintEvidence> =
    chosen.mapIndexedNotNull { index, rawUri ->
        citizenRequestActionEvidencePayload(
            context = context,
            uri = Uri.parse(rawUri),
            number = serviceEvidence.value.size + index + 1,
            allowedMimeTypes =
                requirement.allowedMimeTypes.takeIf(List<String>::isNotEmpty)
                    ?: listOf(
                        "application/pdf",
                        "image/jpeg",
                        "image/png",
                        "image/webp",
                    ),
            maxFileSizeBytes = requirement.maxFileSizeBytes,
            fileNamePrefix = requirement.code,
        )
    }
