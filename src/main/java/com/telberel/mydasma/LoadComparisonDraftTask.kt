/*
 * Loads a draft from the current enrollment gateway into comparison state and records either
 * success or the failure message, then clears the running flag on every path.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class LoadComparisonDraftTask(
    private val currentGateway: State<ResidentEnrollmentGateway>,
    private val comparisonDraft: MutableState<ResidentEnrollmentDraftState?>,
    private val comparisonLoaded: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val draftActionRunning: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            comparisonDraft.value = currentGateway.value.loadDraft()
            // Set only after the draft is stored and skipped when loading throws, so a true flag
            // means comparisonDraft already holds the loaded result.
            comparisonLoaded.value = true
        } catch (exception: Exception) {
            error.value = exception.message
        } finally {
            draftActionRunning.value = false
        }
    }
}
