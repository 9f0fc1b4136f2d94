/*
 * Dismisses the held date picker when its Compose effect is disposed, so it does not outlive the
 * composition.
 */
package com.telberel.mydasma

import android.app.DatePickerDialog

import androidx.compose.runtime.DisposableEffectResult

internal class ResidentDatePickerDismissEffect(
    private val picker: DatePickerDialog
) : DisposableEffectResult {
    override fun dispose() {
        picker.dismiss()
    }
}
