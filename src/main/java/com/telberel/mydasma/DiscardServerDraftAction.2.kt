package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps the discard step as a no-argument callback. It holds the state holders rather than their
 * values, so each call works on the state as it stands at that moment.
 */
private class DiscardServerDraftAction(
    private val scope: CoroutineScope,
    private val draftComparisonRequired: MutableState<Boolean>,
    private val showDraftComparison: MutableState<Boolean>,
    private val draftActionRunning: MutableState<Boolean>,
    private val draftNotice: MutableState<String?>,
    private val error: MutableState<String?>,
    private val currentGateway: State<ResidentEnrollmentGateway>,
    private val expectedDraftRevision: MutableState<Long?>,
    private val progressStore: EncryptedFormDraftStore,
    private val progressKey: String,
    private val onDraftChanged: () -> Unit,
    private val onBack: () -> Unit,
    private val suppressPhoneCheckpointOnExit: MutableState<Boolean>,
    private val phoneDraftStore: ResidentEnrollmentTextDraftStore,
    private val accountId: Long,
    private val comparisonDraft: MutableState<ResidentEnrollmentDraftState?>,
    private val comparisonLoaded: MutableState<Boolean>,
    private val currentServerBasis: MutableState<String>,
    private val latestPhoneValuesForExit: State<Map<String, String>>
) : () -> Unit {
    override fun invoke() {
        // Arguments must follow the callee's parameter order. Several neighbours share a type,
        // such as MutableState<Boolean>, so a swap would still compile.
        completeResidentProfileScreenDiscardServerDraft(scope, draftComparisonRequired, showDraftComparison, draftActionRunning, draftNotice, error, currentGateway, expectedDraftRevision, progressStore, progressKey, onDraftChanged, onBack, suppressPhoneCheckpointOnExit, phoneDraftStore, accountId, comparisonDraft, comparisonLoaded, currentServerBasis, latestPhoneValuesForExit)
    }
}
