/*
 * Fetches the account activity list for a token through the API client.
 */
package com.telberel.mydasma

internal suspend fun loadAccountActivity(
    api: ApiClient,
    token: String,
): List<CitizenActivity> = api.fetchAccountActivity(token)
