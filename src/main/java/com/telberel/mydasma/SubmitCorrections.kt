/*
 * Sends a citizen's corrections for a request through the gateway and closes the dialog once the
 * update succeeds. Attachment payloads are built on the IO dispatcher first. Failures go to the
 * error state, and the submitting flag is cleared however the call ends.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitCorrections(
    gateway: DocumentClearanceGateway,
    request: CitizenRequest,
    service: ServiceDetails,
    onDismiss: () -> Unit,
    replacementAttachments: MutableState<List<SelectedDocumentAttachment>>,
    replaceableRequirements: List<ServiceDocumentRequirement>,
    context: Context,
    correctionMessage: MutableState<String>,
    correctionValues: MutableState<Map<String, String>>,
    correctionError: MutableState<String>,
    correctionSubmitting: MutableState<Boolean>
) {
    try {
        val attachments = withContext(Dispatchers.IO) {
            // Attachments are sent only when the service allows uploads; otherwise the list is
            // empty. Each payload is numbered from 1 and keeps its requirement code.
            replacementAttachments.value.takeIf { service.canUploadDocuments }
                ?.let { selected ->
                    selected.mapIndexed { index, attachment -> requirementAttachmentPayload(
                        context,
                        attachment.uri,
                        index + 1,
                        attachment.requirementCode
                    ) }
                }.orEmpty()
        }
        // The same canProvideInformation flag picks both the action name and whether the
        // correction values are sent, so the two always agree.
        gateway.updateRequest(
            DocumentRequestUpdate(
                request.reference,
                service.rowVersion,
                requestAction = if (service.canProvideInformation) "provide_information"
                else "upload_documents",
                message = correctionMessage.value,
                corrections = if (service.canProvideInformation) {
                    correctionValues.value
                } else {
                    emptyMap()
                },
                attachments = attachments
            )
        )
        // Reached only when the update did not throw.
        onDismiss()
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown, so a cancelled coroutine is not shown as a failed submission.
        throw cancelled
    } catch (exception: Exception) {
        correctionError.value = exception.message
            ?: "Unable to send the corrections right now."
    } finally {
        // The flag is reset after success, failure or cancellation, so the submit control cannot
        // stay locked.
        correctionSubmitting.value = false
    }
}
