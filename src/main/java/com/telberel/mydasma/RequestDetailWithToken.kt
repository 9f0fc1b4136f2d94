/*
 * Fetches one citizen request by reference with the given access token.
 */
package com.telberel.mydasma

internal suspend fun requestDetailWithToken(
    api: ApiClient,
    token: String,
    reference: String
): CitizenRequest {
    return api.citizenRequestDetail(token, reference)
}
