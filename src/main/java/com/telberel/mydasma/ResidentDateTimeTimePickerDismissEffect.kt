/*
 * Closes the held time picker dialog when Compose disposes the effect that opened it.
 */
package com.telberel.mydasma

import android.app.TimePickerDialog

import androidx.compose.runtime.DisposableEffectResult

private class ResidentDateTimeTimePickerDismissEffect(
    private val picker: TimePickerDialog
) : DisposableEffectResult {
    override fun dispose() {
        picker.dismiss()
    }
}
