/*
 * Immutable action description in which every field defaults to an empty string when omitted.
 */
package com.telberel.mydasma

data class CityPortalAction(
    val kind: String = "",
    val label: String = "",
    val url: String = "",
    val nativeRoute: String = ""
)
