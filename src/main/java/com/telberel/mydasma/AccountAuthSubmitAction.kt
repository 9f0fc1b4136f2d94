/*
 * Packages the inputs of an account sign-in or registration submit into a no-argument callable, so
 * the object can stand wherever a click lambda is expected; invoking it forwards every captured
 * value to submitAuthentication.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

@Suppress("LongParameterList")
internal class AccountAuthSubmitAction(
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
     * The submitting flag is a Boolean fixed when the object is built, while the form fields
     * travel as MutableState holders rather than their current values.
     */
    override fun invoke() = submitAuthentication(
        accountActionSubmitting, keyboard, onRegister, onLogin, registering, email,
        password, confirmPassword, accountPrivacyAcknowledged,
    )
}
