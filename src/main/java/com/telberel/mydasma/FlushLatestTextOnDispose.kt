/*
 * Acts as the cleanup result of a Compose disposable effect: when the effect leaves composition,
 * it detaches a lifecycle observer and then flushes the account's latest text state. It keeps
 * State holders rather than plain values, so the flush routine can read whatever values those
 * holders have when disposal happens, not the values they had when the effect was set up.
 */
package com.telberel.mydasma

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class FlushLatestTextOnDispose(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
    private val accountId: Long,
    private val scope: DisposableEffectScope,
    private val latestSuppressCheckpointForExit: State<Boolean>,
    private val latestEnteredDetailsForExit: State<Boolean>,
    private val latestPermittedValuesForExit: State<Map<String, String>>,
    private val latestSavedServerValuesForExit: State<Map<String, String>>,
    private val context: Context,
    private val phoneDraftStore: ResidentEnrollmentTextDraftStore,
    private val latestBasisForExit: State<String?>,
    private val latestPhoneValuesForExit: State<Map<String, String>>,
    private val latestRevisionForExit: State<Long?>,
    private val latestCompareForExit: State<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before the flush so it gets no further lifecycle events; with a
        // null lifecycle this step is skipped.
        lifecycle?.removeObserver(observer)
        completeResidentProfileScreenFlushLatestText(accountId, scope, latestSuppressCheckpointForExit, latestEnteredDetailsForExit, latestPermittedValuesForExit, latestSavedServerValuesForExit, context, phoneDraftStore, latestBasisForExit, latestPhoneValuesForExit, latestRevisionForExit, latestCompareForExit)
    }

}
