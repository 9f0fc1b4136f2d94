/*
 * Builds one document application from the caller's Compose state holders, picks the client
 * submission id to send, saves a local draft and submits through the gateway. Outcome state flows
 * back out through the same holders: the result, the receipt state, the inline error, the form
 * step and the revision counters. The new id and fingerprint are recorded, and
 * submissionUnconfirmed is set true, before the draft save and the network call. A failure or
 * cancellation after that point therefore leaves a marker that the next run reconciles instead of
 * blindly resubmitting.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.Year
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Submits the document application; an unconfirmed earlier attempt is reconciled against its receipt first.
internal suspend fun runDocumentSubmission(
    context: Context,
    activeService: DocumentServiceDefinition,
    gateway: DocumentClearanceGateway,
    submissionStage: MutableState<String>,
    attachments: MutableState<List<SelectedDocumentAttachment>>,
    clientSubmissionId: MutableState<String>,
    catalog: MutableState<DocumentServiceCatalog?>,
    barangay: MutableState<String>,
    subdivision: MutableState<String>,
    addressLine: MutableState<String>,
    purpose: MutableState<String>,
    contactNo: MutableState<String>,
    detailValues: MutableState<Map<String, String>>,
    selectedAppointment: MutableState<DocumentAppointmentSession?>,
    paymentChoice: MutableState<String>,
    privacyConsent: MutableState<Boolean>,
    submissionUnconfirmed: MutableState<Boolean>,
    lastAttemptedFingerprint: MutableState<String?>,
    submissionResult: MutableState<DocumentSubmissionResult?>,
    draftStore: EncryptedFormDraftStore,
    draftKey: String,
    receiptState: MutableState<DocumentReceiptState>,
    currentStep: MutableIntState,
    serviceCode: MutableState<String>,
    validationFields: MutableState<Set<String>>,
    catalogRevision: MutableIntState,
    acknowledgedPrivacyScope: MutableState<String?>,
    inlineError: MutableState<String>,
    availabilityRevision: MutableIntState,
    submitting: MutableState<Boolean>,
) {
    // Every failure except cancellation is turned into inline error text. The finally block runs
    // on early returns too.
    try {
        // The stage text is updated before each phase so the UI can show which step is running.
        submissionStage.value = context.getString(R.string.document_preparing_attachments)
        // Attachment preparation runs on the IO dispatcher; anything it throws lands in the catch
        // blocks below, before anything is sent.
        val prepared = withContext(Dispatchers.IO) {
            prepareAttachments(context, activeService, attachments)
        }
        submissionStage.value = context.getString(R.string.document_confirming_slot)
        // Blank values fall back to defaults: applicationFor becomes "Self", priorityType becomes
        // "Standard", and a permit_year of "" or "abc" becomes the current year. The oath flag is
        // true only for the exact string "1".
        val application = DocumentServiceApplication(
            clientSubmissionId = clientSubmissionId.value,
            catalogVersion = catalog.value?.version.orEmpty(),
            barangay = barangay.value,
            subdivision = subdivision.value,
            addressLine = addressLine.value,
            serviceCode = activeService.code,
            serviceName = activeService.name,
            purpose = purpose.value,
            contactNo = contactNo.value,
            details = detailValues.value,
            attachments = prepared,
            appointmentDate = selectedAppointment.value?.date.orEmpty(),
            appointmentSession = selectedAppointment.value?.sessionCode.orEmpty(),
            appointmentAvailabilityToken = selectedAppointment.value?.availabilityToken.orEmpty(),
            paymentChoice = paymentChoice.value,
            privacyConsent = privacyConsent.value,
            serviceType = activeService.serviceType,
            applicationFor = detailValues.value["_application_for"].orEmpty().ifBlank { "Self" },
            subjectFullName = detailValues.value["subject_full_name"].orEmpty(),
            subjectBirthDate = detailValues.value["subject_birth_date"].orEmpty(),
            relationshipToSubject = detailValues.value["relationship_to_subject"].orEmpty(),
            authorityBasis = detailValues.value["authority_basis"].orEmpty(),
            priorityType = detailValues.value["_priority_type"].orEmpty().ifBlank { "Standard" },
            privacyNoticeVersion = activeService.privacyNotice.version,
            ftjOathAccepted = detailValues.value["oath_of_undertaking_accepted"] == "1",
            businessClearanceUse = detailValues.value["business_clearance_use"].orEmpty(),
            permitYear = detailValues.value["permit_year"].orEmpty().toIntOrNull() ?: Year.now().value,
            preferredContact = documentPreferredContact(detailValues.value),
        )
        // The fingerprint of the reviewed content is compared with the last attempted one to
        // decide whether the previous client id can be reused.
        val attemptFingerprint = application.submissionAttemptFingerprint()
        // Read here because the flag is overwritten with true further down.
        val remoteCheckStartedForAttempt = submissionUnconfirmed.value
        val attemptClientId = if (remoteCheckStartedForAttempt) {
            // The reconcile call checks the earlier unconfirmed attempt through the receipt
            // lookup. Received means it already arrived, Processing means it is still pending, and
            // Ready supplies the id to send now.
            when (
                val decision = reconcileDocumentSubmission(
                    previousId = clientSubmissionId.value,
                    previousFingerprint = lastAttemptedFingerprint.value.orEmpty(),
                    reviewedFingerprint = attemptFingerprint,
                    lookup = gateway.receipt,
                    newId = { java.util.UUID.randomUUID().toString() },
                )
            ) {
                is DocumentSubmissionDecision.Received -> {
                    // The earlier attempt's result is shown as this run's outcome, and no second
                    // submit is made.
                    submissionResult.value = decision.result
                    submissionUnconfirmed.value = false
                    // Clearing the draft is best-effort, so a storage error cannot turn a
                    // confirmed receipt into a failure message.
                    runCatching { draftStore.clear(draftKey) }
                    return
                }

                // The attempt is still pending, so the function returns without submitting; the
                // finally block still resets submitting.
                DocumentSubmissionDecision.Processing -> {
                    receiptState.value = DocumentReceiptState.PROCESSING
                    return
                }

                is DocumentSubmissionDecision.Ready -> decision.clientSubmissionId
            }
        } else {
            // With no unconfirmed attempt, the id is chosen from the previous id and the two
            // fingerprints, using the lambda to make a fresh UUID when one is needed.
            documentAttemptId(
                previousId = clientSubmissionId.value,
                previousFingerprint = lastAttemptedFingerprint.value.orEmpty(),
                reviewedFingerprint = attemptFingerprint,
            ) { java.util.UUID.randomUUID().toString() }
        }
        // Stored before the upload so a retry after a crash or timeout can find this exact id and
        // fingerprint.
        clientSubmissionId.value = attemptClientId
        lastAttemptedFingerprint.value = attemptFingerprint
        submissionUnconfirmed.value = true
        // The draft holds the id and fingerprint alongside the form values, so a restored screen
        // can reconcile this attempt.
        val draftSaved = withContext(Dispatchers.IO) {
            saveAttemptDraft(
                draftStore = draftStore,
                key = draftKey,
                fingerprint = attemptFingerprint,
                currentStep = currentStep.intValue,
                barangay = barangay.value,
                subdivision = subdivision.value,
                addressLine = addressLine.value,
                serviceCode = serviceCode.value,
                purpose = purpose.value,
                contactNo = contactNo.value,
                paymentChoice = paymentChoice.value,
                clientSubmissionId = clientSubmissionId.value,
                detailValues = detailValues.value,
                attachments = attachments.value,
                selectedAppointment = selectedAppointment.value,
            )
        }
        // A failed save stops the run before gateway.submit, so nothing leaves the device; the
        // ApiFailure handler below shows this message.
        if (!draftSaved) {
            throw ApiFailure(
                "Your draft could not be saved safely on this device. " +
                    "The upload was not sent. Free some storage and try again.",
            )
        }
        // The copy is needed because the application was built with the id that existed before
        // reconciliation picked attemptClientId.
        val submitted = gateway.submit(
            application.copy(clientSubmissionId = clientSubmissionId.value),
        )
        submissionResult.value = submitted
        // Only a returned submit result clears the unconfirmed marker.
        submissionUnconfirmed.value = false
        // Camera attachment cleanup is best-effort and cannot undo a successful submission.
        runCatching {
            attachments.value.forEach { deleteOwnedCameraAttachment(context, it) }
        }
        runCatching { draftStore.clear(draftKey) }
        // Clears field highlights from earlier validation failures.
        validationFields.value = emptySet()
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates; submissionUnconfirmed stays true if
        // cancellation came after the marker was set.
        throw error
    } catch (error: ApiFailure) {
        // A 409 conflict is classified by substrings of its lowercased message, checked in order.
        when (error.statusCode) {
            409 -> {
                val message = error.message.orEmpty()
                val normalized = message.lowercase()
                when {
                    // Catalog or rules conflicts come first, so a message naming both "catalog"
                    // and "slot" sends the user back to step 1.
                    normalized.contains("catalog") ||
                        normalized.contains("service rules") ||
                        normalized.contains("selected document changed") -> {
                        // Clears the appointment, returns to step 1, bumps catalogRevision to
                        // trigger a reload, and withdraws privacy consent so it must be given
                        // again.
                        selectedAppointment.value = null
                        currentStep.intValue = 1
                        catalogRevision.intValue += 1
                        privacyConsent.value = false
                        acknowledgedPrivacyScope.value = ""
                        inlineError.value = message.ifBlank {
                            context.getString(R.string.document_catalog_unavailable)
                        }
                    }

                    // For example, "Selected AM session is full" becomes "selected am session is
                    // full", matches "session", and sends the user to step 4.
                    normalized.contains("appointment") ||
                        normalized.contains("am/pm") ||
                        normalized.contains("session") ||
                        normalized.contains("slot") ||
                        normalized.contains("capacity") -> {
                        selectedAppointment.value = null
                        currentStep.intValue = 4
                        // Bumping availabilityRevision triggers a fresh slot lookup for the
                        // cleared appointment.
                        availabilityRevision.intValue += 1
                        inlineError.value = message.ifBlank {
                            context.getString(R.string.document_slot_changed)
                        }
                    }

                    else -> {
                        // Any other 409 keeps the user where they are and shows the server text,
                        // or a generic retry message when that text is blank.
                        inlineError.value = message.ifBlank {
                            context.getString(R.string.document_submit_failed_retry)
                        }
                    }
                }
            }

            else -> {
                // Non-409 failures, including the draft-save failure above, use the error's
                // message, or the generic retry text when the message is null.
                inlineError.value = error.message
                    ?: context.getString(R.string.document_submit_failed_retry)
            }
        }
    } catch (error: Exception) {
        // Any other exception, such as one from attachment preparation, is shown the same way.
        inlineError.value = error.message ?: context.getString(R.string.document_submit_failed_retry)
    } finally {
        // Runs on every exit path, so the submit button is re-enabled and the progress text
        // cleared even after an early return or cancellation.
        submitting.value = false
        submissionStage.value = ""
    }
}
