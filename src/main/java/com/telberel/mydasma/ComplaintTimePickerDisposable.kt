/*
 * Links a time picker dialog to a Compose effect and dismisses the dialog when the effect is
 * disposed.
 */
package com.telberel.mydasma

import android.app.TimePickerDialog

import androidx.compose.runtime.DisposableEffectResult

class ComplaintTimePickerDisposable(
    private val picker: TimePickerDialog
) : DisposableEffectResult {
    override fun dispose() {
        picker.dismiss()
    }
}
