package com.telberel.mydasma

internal class CitizenRequestPageCall(
    private val query: String,
    private val api: ApiClient,
    private val group: String?
) : suspend (String) -> CitizenRequestPageResult {
    /**
     * The query is trimmed before sending. The group is passed unchanged, including null.
     */
    override suspend fun invoke(token: String): CitizenRequestPageResult =
        api.citizenRequestsPage(
            token = token,
            group = group,
            query = query.trim()
        )
}
