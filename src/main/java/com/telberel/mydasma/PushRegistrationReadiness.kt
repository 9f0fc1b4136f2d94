/*
 * Provides pure checks on whether a push registration can be treated as ready. They cover server
 * confirmation, token shape, whether an asynchronous result still belongs to the current session
 * and token, and whether the registration is under a day old.
 */
package com.telberel.mydasma

import org.json.JSONObject

internal object PushRegistrationReadiness {
    const val MAX_READY_AGE_MS = 24L * 60L * 60L * 1_000L

    /**
     * True only when push_ready is the boolean true, so the string "true" fails, and the project
     * ids match.
     */
    fun confirmedByServer(
        response: JSONObject,
        appProjectId: String?
    ): Boolean = response.opt("push_ready") == true &&
        FirebaseProjectIdentityPolicy.matches(appProjectId, response.optString("push_project_id"))

    /**
     * A Task can succeed while its result is absent or malformed, so only a well-formed
     * token is returned.
     */
    fun validatedFreshToken(taskSuccessful: Boolean, token: String?): String? {
        if (!taskSuccessful) return null
        val normalized = token?.trim() ?: return null
        // For example, a 19-character token, or one with an inner space, yields null.
        if (normalized.length !in 20..1024 || normalized.any(Char::isWhitespace)) return null
        return normalized
    }

    /**
     * Two nulls never count as a match, because each expected value must be non-null.
     */
    fun resultStillOwnsSessionAndToken(
        expectedSessionIdentity: String?,
        currentSessionIdentity: String?,
        expectedToken: String?,
        currentToken: String?
    ): Boolean = expectedSessionIdentity != null &&
        expectedSessionIdentity == currentSessionIdentity &&
        expectedToken != null &&
        expectedToken == currentToken

    /**
     * Checks only the session, so a failure is still attributed when the token has changed.
     */
    fun tokenFailureStillOwnsSession(
        expectedSessionIdentity: String?,
        currentSessionIdentity: String?
    ): Boolean = expectedSessionIdentity != null &&
        expectedSessionIdentity == currentSessionIdentity

    /**
     * Rejects zero and future timestamps. With registeredAt 1,000 and now 86,401,000 the age is
     * exactly 86,400,000, which is not fresh.
     */
    fun fresh(
        registeredAt: Long,
        now: Long
    ): Boolean = registeredAt > 0L && registeredAt <= now &&
        now - registeredAt < MAX_READY_AGE_MS
}
