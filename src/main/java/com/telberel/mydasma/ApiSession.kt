package com.telberel.mydasma

/**
 * The token pair of one signed-in session. Data class equality is what SecureSessionStore and
 * SessionRefreshCoordinator compare, so two sessions are the same only when both tokens match.
 */
data class ApiSession(
    val accessToken: String,
    val refreshToken: String
)
