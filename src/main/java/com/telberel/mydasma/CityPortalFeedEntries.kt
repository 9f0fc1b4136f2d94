/*
 * Returns ApiClient's cityPortalEntry parser as a function for feed JSON objects.
 */
package com.telberel.mydasma

import org.json.JSONObject

internal fun ApiClient.cityPortalFeedEntries(): (JSONObject) -> CityPortalEntry = this::cityPortalEntry
