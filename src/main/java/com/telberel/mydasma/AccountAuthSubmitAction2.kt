/*
 * Holds the same submit inputs as a private no-argument callable, visible only within this file,
 * whose call hands every captured value to submitAuthentication unchanged.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

@Suppress("LongParameterList")
private class AccountAuthSubmitAction2(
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
     * accountActionSubmitting is read when the object is built, so a changed flag needs a new
     * instance; the state holders stay live.
     */
    override fun invoke() = submitAuthentication(
        accountActionSubmitting, keyboard, onRegister, onLogin, registering, email,
        password, confirmPassword, accountPrivacyAcknowledged,
    )
}
