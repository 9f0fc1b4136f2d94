package com.telberel.mydasma

/** Sends one password reset request and wraps the returned message as a recovery result. */
internal class PasswordResetCall(
    private val api: ApiClient,
    private val email: String
) {
    /**
     * The API message is wrapped as returned, and any failure reaches the caller.
     */
    suspend operator fun invoke(): CitizenAuthResult =
        CitizenAuthResult.RecoveryRequested(api.requestPasswordReset(email))
}
