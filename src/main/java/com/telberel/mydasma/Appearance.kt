/*
 * Pairs a brand theme with its revision, which cannot be negative.
 */
package com.telberel.mydasma

internal data class Appearance(
    val theme: CitizenBrandTheme,
    val revision: Int
) {
    init {
        require(revision >= 0) { "Appearance revision cannot be negative." }
    }
}
