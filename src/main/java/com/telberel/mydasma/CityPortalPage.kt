/*
 * Loads one page of a City Guide module in list or search mode, and checks that the reply is the
 * page that was asked for.
 */
package com.telberel.mydasma

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ApiClient.cityPortalPage(
    module: String,
    page: Int,
    query: String
): CityPortalCollectionPage = withContext(Dispatchers.IO) {
    val source = module.trim().lowercase(Locale.ROOT)
    // The module must be 1 to 40 characters and start with a letter; for example, " Sights "
    // becomes "sights" and passes.
    if (page !in 1..1_000_000 || !source.matches(Regex("[a-z][a-z0-9_]{0,39}"))) {
        throw ApiFailure("The City Guide page is invalid.")
    }
    // Queries over 160 characters are cut short; a blank query selects list mode and leaves out q.
    val safeQuery = query.trim().take(160)
    val url = cityPortalEndpointUrl().newBuilder()
        .setQueryParameter("mode", if (safeQuery.isBlank()) "list" else "search")
        .setQueryParameter("module", source)
        .setQueryParameter("page", page.toString())
        .apply { if (safeQuery.isNotBlank()) setQueryParameter("q", safeQuery) }
        .build()
    val collectionPage = cityPortalCollectionPage(cityPortalJson(url))
    if (collectionPage.page != page) throw ApiFailure("The City Guide returned the wrong page.")
    collectionPage
}
