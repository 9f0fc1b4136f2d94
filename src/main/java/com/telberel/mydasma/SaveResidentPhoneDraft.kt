/*
 * Unwraps the server basis, expected revision and comparison flag from their Compose states
 * through helpers, then saves them with the phone values for the account, returning the store's
 * result.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState

internal fun saveResidentPhoneDraft(
    store: ResidentEnrollmentTextDraftStore,
    accountId: Long,
    phoneCheckpointValues: Map<String, String>,
    currentServerBasis: MutableState<String?>,
    expectedDraftRevision: MutableState<Long?>,
    draftComparisonRequired: MutableState<Boolean>
): Boolean =
    store.save(accountId, residentProfileServerBasis(currentServerBasis), phoneCheckpointValues, residentProfileDraftRevision(expectedDraftRevision), residentProfileComparisonRequired(draftComparisonRequired))
