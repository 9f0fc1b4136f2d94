/*
 * Passes an email-change request, with the current password, straight to ApiClient.
 */
package com.telberel.mydasma

internal suspend fun requestEmailChange(
    api: ApiClient,
    accessToken: String,
    newEmail: String,
    currentPassword: String
): String = api.requestEmailChange(accessToken, newEmail, currentPassword)
