/*
 * Wraps a password change as a suspend function of the token, forwarding both passwords to
 * changePassword.
 */
package com.telberel.mydasma

internal class ChangePasswordRequest(
    private val api: ApiClient,
    private val currentPassword: String,
    private val newPassword: String,
) : suspend (String) -> String {
    override suspend operator fun invoke(token: String): String {
        return api.changePassword(token, currentPassword, newPassword)
    }
}
