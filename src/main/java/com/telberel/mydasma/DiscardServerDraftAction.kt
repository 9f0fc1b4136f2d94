/*
 * Binds a coroutine scope, two stores, an account id, two callbacks and a set of Compose state
 * holders into a zero-argument function object that forwards every one of them to
 * discardServerDraft when invoked. The class adds no logic of its own, so the call can be handed
 * around as a plain () -> Unit with all its inputs fixed at construction.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class DiscardServerDraftAction(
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
    private val currentServerBasis: MutableState<String?>,
    private val latestPhoneValuesForExit: State<Map<String, String>>
) : () -> Unit {
    override fun invoke() {
        discardServerDraft(
            scope = scope,
            draftComparisonRequired = draftComparisonRequired,
            showDraftComparison = showDraftComparison,
            draftActionRunning = draftActionRunning,
            draftNotice = draftNotice,
            error = error,
            currentGateway = currentGateway,
            expectedDraftRevision = expectedDraftRevision,
            progressStore = progressStore,
            progressKey = progressKey,
            onDraftChanged = onDraftChanged,
            onBack = onBack,
            suppressPhoneCheckpointOnExit = suppressPhoneCheckpointOnExit,
            phoneDraftStore = phoneDraftStore,
            accountId = accountId,
            comparisonDraft = comparisonDraft,
            comparisonLoaded = comparisonLoaded,
            currentServerBasis = currentServerBasis,
            latestPhoneValuesForExit = latestPhoneValuesForExit
        )
    }
}
