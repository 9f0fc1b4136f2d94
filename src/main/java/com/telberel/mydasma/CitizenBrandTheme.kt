package com.telberel.mydasma

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.util.Locale

/**
 * Each wireKey must match a string that fromServerOrNull accepts. Keep the two in sync when adding
 * a theme.
 */
internal enum class CitizenBrandTheme(
    val wireKey: String
) {
    VIOLET("violet"),
    EMERALD("emerald"),
    CRIMSON("crimson"),
    OCEAN("ocean"),
    MIDNIGHT("midnight");

    fun colorScheme(darkTheme: Boolean): ColorScheme = when (this) {
        VIOLET -> if (darkTheme) violetDarkScheme() else violetLightScheme()
        EMERALD -> if (darkTheme) emeraldDarkScheme() else emeraldLightScheme()
        CRIMSON -> if (darkTheme) crimsonDarkScheme() else crimsonLightScheme()
        OCEAN -> if (darkTheme) oceanDarkScheme() else oceanLightScheme()
        MIDNIGHT -> if (darkTheme) midnightDarkScheme() else midnightLightScheme()
    }

    /**
     * Returns a single ARGB colour per theme, the same in light and dark mode.
     */
    fun notificationColor(): Int = when (this) {
        VIOLET -> Color(0xFF6D28D9)
        EMERALD -> Color(0xFF047857)
        CRIMSON -> Color(0xFFB4233D)
        OCEAN -> Color(0xFF0369A1)
        MIDNIGHT -> Color(0xFF1D4ED8)
    }.toArgb()

    companion object {
        // Trims and lowercases with Locale.ROOT, so " Ocean " maps to OCEAN on any device locale.
        // Null or unknown input gives null.
        fun fromServerOrNull(value: String?): CitizenBrandTheme? = when (
            value.orEmpty().trim().lowercase(Locale.ROOT)
        ) {
            "violet" -> VIOLET
            "emerald" -> EMERALD
            "crimson" -> CRIMSON
            "ocean" -> OCEAN
            "midnight" -> MIDNIGHT
            else -> null
        }

        fun isServerValueValid(value: String?): Boolean = fromServerOrNull(value) != null

        // Missing or unknown values fall back to EMERALD.
        fun fromServer(value: String?): CitizenBrandTheme =
            fromServerOrNull(value) ?: EMERALD
    }
}
