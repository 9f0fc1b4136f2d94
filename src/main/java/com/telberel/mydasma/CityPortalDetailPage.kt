/*
 * Fetches one City Guide entry by id, on the IO dispatcher.
 */
package com.telberel.mydasma

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ApiClient.cityPortalDetail(id: Long): CityPortalEntry = withContext(Dispatchers.IO) {
    // Ids of zero or below fail before any network request is built.
    if (id <= 0L) throw ApiFailure("The City Guide record is invalid.")
    val url = cityPortalEndpointUrl().newBuilder().setQueryParameter("mode", "detail")
        .setQueryParameter("id", id.toString()).build()
    cityPortalDetail(cityPortalJson(url), id)
}
