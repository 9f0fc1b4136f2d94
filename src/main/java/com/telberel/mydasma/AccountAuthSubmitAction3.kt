/*
 * Bundles sign-in and registration inputs into a file-private () -> Unit whose invocation passes
 * the flag, keyboard controller, both callbacks and the form state holders straight to
 * submitAuthentication.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

@Suppress("LongParameterList")
private class AccountAuthSubmitAction3(
    private val accountActionSubmitting: Boolean,
    private val keyboard: SoftwareKeyboardController?,
    private val onRegister: (CitizenAccountRegistrationDraft) -> Unit,
    private val onLogin: (String, String) -> Unit,
    private val registering: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val confirmPassword: MutableState<String>,
    private val accountPrivacyAcknowledged: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The argument order here must match submitAuthentication's parameter order, since every value
     * is passed positionally.
     */
    override fun invoke() = submitAuthentication(
        accountActionSubmitting, keyboard, onRegister, onLogin, registering, email,
        password, confirmPassword, accountPrivacyAcknowledged,
    )
}
