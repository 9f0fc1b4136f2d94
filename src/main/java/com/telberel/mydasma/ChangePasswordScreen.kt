/*
 * Shows the password change form and sends it through the caller's onSubmit. The composable keeps
 * four remembered holders (a submitting flag and the three password fields) and hands them, with
 * verifiedEmail and onSubmit, to savePassword. The same holders feed
 * canSubmitCitizenPasswordChange twice: once to enable the button and again inside
 * changePasswordScreenSavePassword before anything is sent. The result callback given to onSubmit
 * is the only place that lowers the submitting flag and clears the fields.
 */
package com.telberel.mydasma

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The password change form of the account screen. onSubmit runs the change (the caller's
 * ChangePasswordFlow signs the citizen out after it); the fields clear only when it succeeded.
 */
@Composable
internal fun ChangePasswordScreen(
    verifiedEmail: Boolean,
    onSubmit: (String, String, (Boolean) -> Unit) -> Unit
) {
    // Raised by changePasswordScreenSavePassword before onSubmit runs and lowered only in
    // onSubmit's result callback, so the button label reads "Saving…" for the whole round trip.
    val submitting = remember { mutableStateOf(false) }
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    // Built from the same holders the fields and button read, so a tap acts on whatever text is
    // showing at that moment.
    val savePassword = ChangePasswordSavePasswordAction(
        verifiedEmail, onSubmit, submitting, currentPassword, newPassword, confirmPassword
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            citizenUiText("Change password", "Palitan ang password"),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.semantics { heading() }
        )
        // The server sends reset and security mail to this address, so it must be proven first.
        if (!verifiedEmail) {
            // A warning only: the fields stay editable. Whether the button enables is decided by
            // canSubmitCitizenPasswordChange, which also receives verifiedEmail.
            Text(
                citizenUiText(
                    "Verify your email before changing your password.",
                    "I-verify muna ang email bago palitan ang password."
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }
        PasswordField(currentPassword, citizenUiText("Current password", "Kasalukuyang password"))
        PasswordField(newPassword, citizenUiText("New password", "Bagong password"))
        PasswordField(confirmPassword, citizenUiText("Confirm new password", "Ulitin ang bagong password"))
        Text(
            citizenUiText(
                "Use at least 10 characters with an upper-case letter, a lower-case letter and a number. You will sign in again afterwards.",
                "Gumamit ng hindi bababa sa 10 character na may malaking titik, maliit na titik at numero. Mag-sign in muli pagkatapos."
            ),
            style = MaterialTheme.typography.bodySmall
        )
        // enabled is recomputed on each recomposition from the current field values and the
        // submitting flag.
        CitizenPrimaryButton(
            onClick = savePassword,
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmitCitizenPasswordChange(
                verifiedEmail, submitting.value, currentPassword.value, newPassword.value, confirmPassword.value
            )
        ) {
            CitizenButtonLabel(
                text = if (submitting.value) citizenUiText("Saving…", "Sine-save…")
                else citizenUiText("Save new password", "I-save ang bagong password"),
                icon = Icons.Filled.Lock
            )
        }
    }
}

@Composable
private fun PasswordField(value: MutableState<String>, label: String) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it.take(200) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
    )
}

/**
 * Sends the form once: the same rule that enables the button applies, and submitting stays up
 * until onSubmit reports back.
 */
internal fun changePasswordScreenSavePassword(
    verifiedEmail: Boolean,
    onSubmit: (String, String, (Boolean) -> Unit) -> Unit,
    submitting: MutableState<Boolean>,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>
) {
    // Repeats the button's enable check with the same arguments, so a call that does not come
    // through the enabled button follows the same rule.
    if (!canSubmitCitizenPasswordChange(
            verifiedEmail, submitting.value, currentPassword.value, newPassword.value, confirmPassword.value
        )
    ) return
    submitting.value = true
    // Only the current and new passwords go to onSubmit; the confirmation field is never sent.
    onSubmit(currentPassword.value, newPassword.value) { changed ->
        submitting.value = false
        // On failure the typed values stay, so the citizen can correct and resend without retyping
        // all three fields.
        if (changed) {
            currentPassword.value = ""
            newPassword.value = ""
            confirmPassword.value = ""
        }
    }
}
