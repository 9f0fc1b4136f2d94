/*
 * Requests one page of citizen requests for a cursor, group and query, passing the token first.
 */
package com.telberel.mydasma

internal suspend fun requestPageWithToken(
    api: ApiClient,
    cursor: String,
    group: String,
    query: String,
    token: String
): CitizenRequestPageResult {
    return api.citizenRequestsPage(
        token,
        cursor,
        group = group,
        query = query
    )
}
