package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State

/**
 * The exit flush of the resident form: the newest typed text is kept on the phone, against the
 * server draft it was typed over, unless a submit or discard just ended the form, nothing was
 * entered, or the text is exactly what the server already holds.
 */
internal fun completeResidentProfileScreenFlushLatestText(
    accountId: Long,
    scope: DisposableEffectScope,
    latestSuppressCheckpointForExit: State<Boolean>,
    latestEnteredDetailsForExit: State<Boolean>,
    latestPermittedValuesForExit: State<Map<String, String>>,
    latestSavedServerValuesForExit: State<Map<String, String>>,
    context: Context,
    phoneDraftStore: ResidentEnrollmentTextDraftStore,
    latestBasisForExit: State<String?>,
    latestPhoneValuesForExit: State<Map<String, String>>,
    latestRevisionForExit: State<Long?>,
    latestCompareForExit: State<Boolean>
) {
    if (latestSuppressCheckpointForExit.value || !latestEnteredDetailsForExit.value) return
    if (latestPermittedValuesForExit.value == latestSavedServerValuesForExit.value) return
    // A failed write must never throw out of disposal.
    runCatching {
        phoneDraftStore.save(
            accountId,
            latestBasisForExit.value.orEmpty(),
            latestPhoneValuesForExit.value,
            latestRevisionForExit.value ?: 0L,
            latestCompareForExit.value
        )
    }
}
