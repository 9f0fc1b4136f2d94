/*
 * Passes the token to the API's resend call and returns its result unchanged.
 */
package com.telberel.mydasma

internal suspend fun resendVerificationCode(api: ApiClient, token: String): String? =
    api.resendVerification(token)
