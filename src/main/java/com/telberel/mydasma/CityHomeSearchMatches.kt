/*
 * Immutable value pairing matched CityPortalEntry items with four independent boolean flags.
 */
package com.telberel.mydasma

data class CityHomeSearchMatches(
    val entries: List<CityPortalEntry>,
    val services: Boolean,
    val news: Boolean,
    val hotlines: Boolean,
    val records: Boolean
)
