/*
 * Saves the current phone field values as an account draft after a discard.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun savePhoneDraftAfterDiscard(
    phoneDraftStore: ResidentEnrollmentTextDraftStore,
    accountId: Long,
    currentServerBasis: MutableState<String?>,
    latestPhoneValuesForExit: State<Map<String, String>>,
    expectedDraftRevision: MutableState<Long?>
) {
    // A missing server basis is sent as an empty string and a missing revision as 0, and the final
    // argument is always true.
    phoneDraftStore.save(
            accountId,
            currentServerBasis.value.orEmpty(),
            latestPhoneValuesForExit.value,
            expectedDraftRevision.value ?: 0L,
            true
        )
}
