package com.telberel.mydasma

/** Authenticates credentials and wraps the session and account as a signed-in result. */
internal class CitizenSignInCall(
    private val api: ApiClient,
    private val email: String,
    private val password: String,
    private val vault: SecureSessionStore
) {
    suspend operator fun invoke(): CitizenAuthResult {
        // The vault's device id is sent with the credentials on every sign-in, and any failure
        // propagates.
        val (session, account) = api.login(email, password, vault.deviceId())
        return CitizenAuthResult.SignedIn(session, account)
    }
}
