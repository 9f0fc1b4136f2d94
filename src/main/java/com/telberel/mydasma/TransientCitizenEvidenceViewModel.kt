/*
 * Ties the evidence store to the view model's lifetime and wipes it on clear.
 */
package com.telberel.mydasma

import androidx.lifecycle.ViewModel

internal class TransientCitizenEvidenceViewModel : ViewModel() {
    val selections = TransientCitizenEvidenceStore()
    override fun onCleared() = selections.clearAll()
}
