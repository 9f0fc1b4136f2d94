package com.telberel.mydasma

/** The first page of a request search; a blank group asks for every group. */
internal suspend fun searchRequestPage(
    query: String,
    api: ApiClient,
    group: String,
    token: String
): CitizenRequestPageResult = CitizenRequestPageCall(query, api, group.ifBlank { null })(token)
