/*
 * Ties a birthdate DatePickerDialog to its effect: disposal dismisses the dialog.
 */
package com.telberel.mydasma

import android.app.DatePickerDialog
import androidx.compose.runtime.DisposableEffectResult

internal class BirthdatePickerDisposable(private val picker: DatePickerDialog) : DisposableEffectResult {
    override fun dispose() = picker.dismiss()
}
