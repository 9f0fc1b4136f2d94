package com.telberel.mydasma

import androidx.compose.material3.Typography
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/**
 * Starts from the Material 3 default Typography, so sizes, line heights and letter spacing stay
 * the same; only the family, some weights and the platform style change.
 */
internal fun citizenTypography(font: CitizenFont): Typography {
    val family = when (font) {
        CitizenFont.MODERN -> FontFamily.SansSerif
        // MODERN and ROUNDED both map to the platform sans-serif family, so they render alike.
        CitizenFont.ROUNDED -> FontFamily.SansSerif
        CitizenFont.CLASSIC -> FontFamily.Serif
    }
    val base = Typography()
    return Typography(
        displayLarge = base.displayLarge.citizenTextStyle(family, FontWeight.SemiBold),
        displayMedium = base.displayMedium.citizenTextStyle(family, FontWeight.SemiBold),
        displaySmall = base.displaySmall.citizenTextStyle(family, FontWeight.SemiBold),
        headlineLarge = base.headlineLarge.citizenTextStyle(family, FontWeight.SemiBold),
        headlineMedium = base.headlineMedium.citizenTextStyle(family, FontWeight.SemiBold),
        headlineSmall = base.headlineSmall.citizenTextStyle(family, FontWeight.SemiBold),
        titleLarge = base.titleLarge.citizenTextStyle(family, FontWeight.SemiBold),
        titleMedium = base.titleMedium.citizenTextStyle(family, FontWeight.Medium),
        titleSmall = base.titleSmall.citizenTextStyle(family, FontWeight.Medium),
        bodyLarge = base.bodyLarge.citizenTextStyle(family),
        bodyMedium = base.bodyMedium.citizenTextStyle(family),
        bodySmall = base.bodySmall.citizenTextStyle(family),
        labelLarge = base.labelLarge.citizenTextStyle(family, FontWeight.Medium),
        labelMedium = base.labelMedium.citizenTextStyle(family, FontWeight.Normal),
        labelSmall = base.labelSmall.citizenTextStyle(family, FontWeight.Normal)
    )
}

// Keeps the font padding on every citizen text style.
private val CitizenSafeFontBounds = PlatformTextStyle(includeFontPadding = true)

/**
 * A null weight keeps the base style's own weight, as the body styles do. Any existing
 * platformStyle is replaced.
 */
private fun TextStyle.citizenTextStyle(
    family: FontFamily,
    weight: FontWeight? = null
): TextStyle = copy(
    fontFamily = family,
    fontWeight = weight ?: fontWeight,
    platformStyle = CitizenSafeFontBounds
)
