package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Discards the server draft at the revision this phone last saw, then the phone's copies, and
 * leaves the screen. When the server holds a newer draft, nothing is discarded: the phone's text
 * is kept, marked for comparison against that newer draft.
 */
internal fun discardServerDraft(
    scope: CoroutineScope,
    draftComparisonRequired: MutableState<Boolean>,
    showDraftComparison: MutableState<Boolean>,
    draftActionRunning: MutableState<Boolean>,
    draftNotice: MutableState<String?>,
    error: MutableState<String?>,
    currentGateway: State<ResidentEnrollmentGateway>,
    expectedDraftRevision: MutableState<Long?>,
    progressStore: EncryptedFormDraftStore,
    progressKey: String,
    onDraftChanged: () -> Unit,
    onBack: () -> Unit,
    suppressPhoneCheckpointOnExit: MutableState<Boolean>,
    phoneDraftStore: ResidentEnrollmentTextDraftStore,
    accountId: Long,
    comparisonDraft: MutableState<ResidentEnrollmentDraftState?>,
    comparisonLoaded: MutableState<Boolean>,
    currentServerBasis: MutableState<String?>,
    latestPhoneValuesForExit: State<Map<String, String>>
) {
    if (draftActionRunning.value) return
    draftActionRunning.value = true
    scope.launch {
        try {
            draftNotice.value = currentGateway.value.discardDraft(expectedDraftRevision.value ?: 0L)
            // The screen closes next; its exit flush must not write the discarded text back.
            suppressPhoneCheckpointOnExit.value = true
            progressStore.clear(progressKey)
            draftComparisonRequired.value = false
            showDraftComparison.value = false
            comparisonDraft.value = null
            comparisonLoaded.value = false
            clearResidentPhoneDraft(phoneDraftStore, accountId, onDraftChanged, onBack)
        } catch (failure: ApiFailure) {
            failure.residentDraft?.let { newer ->
                expectedDraftRevision.value = newer.revision
                currentServerBasis.value = phoneDraftStore.serverBasis(newer.savedAt, newer.values)
                comparisonDraft.value = newer
                comparisonLoaded.value = true
                draftComparisonRequired.value = true
                savePhoneDraftAfterDiscard(phoneDraftStore, accountId, currentServerBasis, latestPhoneValuesForExit, expectedDraftRevision)
            }
            error.value = failure.message
        } finally {
            draftActionRunning.value = false
        }
    }
}
