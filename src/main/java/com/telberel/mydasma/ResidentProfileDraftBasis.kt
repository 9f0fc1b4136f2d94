package com.telberel.mydasma

import androidx.compose.runtime.MutableState

/** The server draft the phone's text copy was taken against; blank before any server draft. */
internal fun residentProfileServerBasis(currentServerBasis: MutableState<String?>): String =
    currentServerBasis.value.orEmpty()

/** The server revision the next save expects; 0 before the first load. */
internal fun residentProfileDraftRevision(expectedDraftRevision: MutableState<Long?>): Long =
    expectedDraftRevision.value ?: 0L

internal fun residentProfileComparisonRequired(draftComparisonRequired: MutableState<Boolean>): Boolean =
    draftComparisonRequired.value
