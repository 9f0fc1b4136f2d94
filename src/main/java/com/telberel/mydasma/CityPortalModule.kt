/*
 * Describes one portal module; only key, label and summary are required, while the other fields
 * default to empty.
 */
package com.telberel.mydasma

data class CityPortalModule(
    val key: String,
    val label: String,
    val summary: String,
    val url: String = "",
    val nativeDestination: String = "",
    val contentTypes: Set<String> = emptySet()
)
