/*
 * Adds the files a citizen picked to the evidence list shown in Compose state and sets a message
 * explaining any files that were dropped. Files are turned into payloads on the IO dispatcher,
 * then checked in order against two byte budgets. Only the files that fit are appended, and the
 * list is then capped at the global file limit.
 */
package com.telberel.mydasma

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun citizenEvidenceSelection(
    remainingFiles: Int,
    uris: List<Uri>,
    remainingBytes: Long,
    selectedRequirementRemainingBytes: Long,
    globalMaxFiles: Int,
    isComplaint: Boolean,
    context: Context,
    mimeTypes: List<String>,
    maxFileSizeBytes: Long,
    citizenActionEvidence: MutableState<List<ComplaintEvidence>>,
    citizenActionEvidenceRequirementKey: MutableState<String?>,
    serviceEvidenceUsesKeyedRequirements: Boolean,
    citizenActionEvidenceIssue: MutableState<String?>
) {
    // Files beyond the free slots are dropped here; the last branch of the issue message reports
    // this.
    val accepted = uris.take(remainingFiles)
    val payloads = withContext(Dispatchers.IO) {
        // Numbering continues after the evidence already held: with 1 existing file, the picks are
        // numbered 2 and 3. A null payload drops that file.
        accepted.mapIndexedNotNull { index, uri ->
            if (isComplaint) {
                complaintEvidencePayload(context, uri, citizenActionEvidence.value.size + index + 1)
            } else {
                citizenRequestActionEvidencePayload(
                    context = context,
                    uri = uri,
                    number = citizenActionEvidence.value.size + index + 1,
                    allowedMimeTypes = mimeTypes,
                    maxFileSizeBytes = maxFileSizeBytes,
                    fallbackRequirementKey = citizenActionEvidenceRequirementKey.value
                        .takeIf { serviceEvidenceUsesKeyedRequirements }
                        ?: ""
                )
            }
        }
    }
    // Example: combined budget 10 and requirement budget 6, with sizes 4 then 3. The 4 fits,
    // leaving 6 and 2, so the 3 is rejected.
    var combinedBytes = remainingBytes
    var selectedBytes = selectedRequirementRemainingBytes
    // Keep files only while they fit both the combined and the per-requirement byte budgets.
    val ready = payloads.filter { evidence ->
        val size = evidence.sizeBytes.coerceAtLeast(0)
        // Empty or negative sizes never fit.
        val fits = size > 0 && size <= combinedBytes && size <= selectedBytes
        if (fits) {
            combinedBytes -= size
            selectedBytes -= size
        }
        fits
    }
    citizenActionEvidence.value = (citizenActionEvidence.value + ready).take(globalMaxFiles)
    // Only one message is kept, so the branch order decides which problem the user sees.
    citizenActionEvidenceIssue.value = when {
        remainingFiles == 0 -> "The maximum number of evidence files is already selected."
        payloads.size != accepted.size -> "One or more files did not match the allowed type or per-file size."
        ready.size != payloads.size -> "The selected files exceed the combined upload limit. Remove or compress a file."
        uris.size > remainingFiles -> "Only the first $remainingFiles file(s) were selected."
        else -> null
    }
}
