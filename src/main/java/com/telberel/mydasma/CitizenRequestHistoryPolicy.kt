/*
 * Merges refreshed dashboard requests with earlier loaded ones, or applies a fetched page by
 * replacing or appending its requests.
 */
package com.telberel.mydasma

fun preserveLoadedRequestHistory(
    previous: Dashboard?,
    fresh: Dashboard,
    matchingSearchScope: Boolean = true,
): Dashboard {
    // Returns fresh unchanged on a scope mismatch, no prior data, a changed account email, or no
    // further pages.
    if (!matchingSearchScope || previous == null || previous.account?.email != fresh.account?.email || !fresh.requestPage.hasMore) return fresh
    val freshByReference = fresh.requests.associateBy { it.reference }
    val mergedHead = previous.requests.map { old -> freshByReference[old.reference] ?: old }
    // Fresh requests lead, and loaded requests missing from fresh follow in their old order, with
    // duplicates by reference dropped.
    val mergedRequests = (fresh.requests + mergedHead).distinctBy { it.reference }
    return fresh.copy(
        requests = mergedRequests,
        requestPage = if (previous.requests.size > fresh.requests.size) previous.requestPage else fresh.requestPage,
    )
}

fun Dashboard.withRequestPage(page: CitizenRequestPageResult, append: Boolean = false): Dashboard {
    val nextRequests = if (append) (requests + page.requests).distinctBy { it.reference } else page.requests
    // Counts keep their old value when the page carries none.
    return copy(requests = nextRequests, requestPage = page.page, requestCounts = page.requestCounts ?: requestCounts)
}
