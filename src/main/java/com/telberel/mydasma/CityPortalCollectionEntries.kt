/*
 * Returns ApiClient's cityPortalEntry parser as a reusable JSON-to-entry function.
 */
package com.telberel.mydasma

import org.json.JSONObject

internal fun ApiClient.cityPortalCollectionEntries(): (JSONObject) -> CityPortalEntry = this::cityPortalEntry
