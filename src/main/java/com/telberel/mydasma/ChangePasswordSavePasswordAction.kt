/*
 * Packages the change-password save step as a no-argument callback: invoking it passes the
 * captured email-verification flag, submit function, submitting flag and three password fields to
 * changePasswordScreenSavePassword.
 */
package com.telberel.mydasma

import androidx.compose.runtime.MutableState

internal class ChangePasswordSavePasswordAction(
    private val verifiedEmail: Boolean,
    private val onSubmit: (String, String, (Boolean) -> Unit) -> Unit,
    private val submitting: MutableState<Boolean>,
    private val currentPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val confirmPassword: MutableState<String>
) : () -> Unit {
    /**
     * Because this overrides invoke of () -> Unit with an expression body,
     * changePasswordScreenSavePassword must return Unit.
     */
    override fun invoke() = changePasswordScreenSavePassword(
        verifiedEmail,
        onSubmit,
        submitting,
        currentPassword,
        newPassword,
        confirmPassword
    )
}
