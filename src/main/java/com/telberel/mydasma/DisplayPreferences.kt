/*
 * Persists the chosen theme, font and brand theme in a private SharedPreferences file, and turns
 * the chosen font into a Material 3 Typography. Theme and font reads fall back to SYSTEM and
 * MODERN when the stored name is missing or matches no enum constant. The brand theme is stored
 * together with a revision number. saveAppearance replaces it only with a strictly newer revision,
 * and it runs under this instance's lock, so stale updates through the same instance are ignored.
 */
package com.telberel.mydasma

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.Typography
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

internal class DisplayPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("mydasma_display", Context.MODE_PRIVATE)

    /**
     * valueOf throws for a name that matches no constant; runCatching turns that into SYSTEM.
     */
    fun theme(): CitizenTheme = runCatching {
        CitizenTheme.valueOf(preferences.getString("theme", CitizenTheme.SYSTEM.name) ?: CitizenTheme.SYSTEM.name)
    }.getOrDefault(CitizenTheme.SYSTEM)

    /**
     * Uses the same fallback as theme(), defaulting to MODERN.
     */
    fun font(): CitizenFont = runCatching {
        CitizenFont.valueOf(preferences.getString("font", CitizenFont.MODERN.name) ?: CitizenFont.MODERN.name)
    }.getOrDefault(CitizenFont.MODERN)

    /**
     * Returns null when no brand theme is stored or fromServerOrNull rejects the stored key. A
     * missing or non-positive revision is reported as 1, so any stored theme counts as at least
     * revision 1.
     */
    fun appearance(): Appearance? {
        val themeValue = preferences.getString(BRAND_THEME_KEY, null) ?: return null
        val theme = CitizenBrandTheme.fromServerOrNull(themeValue) ?: return null
        val revision = preferences.getInt(BRAND_THEME_REVISION_KEY, 0)
        return Appearance(theme, revision.takeIf { it > 0 } ?: 1)
    }

    /**
     * With nothing stored, these give EMERALD and revision 0, while a stored theme reports at
     * least 1, so 0 signals that no appearance is saved.
     */
    fun brandTheme(): CitizenBrandTheme = appearance()?.theme ?: CitizenBrandTheme.EMERALD
    fun themeRevision(): Int = appearance()?.revision ?: 0

    /**
     * apply writes asynchronously and reports no result, unlike the commit in saveAppearance.
     */
    fun save(theme: CitizenTheme, font: CitizenFont) {
        preferences.edit().putString("theme", theme.name).putString("font", font.name).apply()
    }

    @Synchronized
    fun saveAppearance(candidate: Appearance): Appearance {
        // Revisions below 1 are never written; the stored appearance, if any, is returned instead.
        if (candidate.revision < 1) return appearance() ?: candidate
        val current = appearance()
        // Equal or older revisions are rejected: with stored revision 3, a candidate at revision 3
        // returns the stored value unchanged.
        if (current != null && candidate.revision <= current.revision) return current
        // commit writes synchronously and returns whether it succeeded, which the return below
        // needs.
        val committed = preferences.edit()
            .putString(BRAND_THEME_KEY, candidate.theme.wireKey)
            .putInt(BRAND_THEME_REVISION_KEY, candidate.revision)
            .commit()
        // On a failed write, re-read the stored value, then fall back to the earlier value and
        // finally to the candidate.
        return if (committed) candidate else appearance() ?: current ?: candidate
    }

    private companion object {
        const val BRAND_THEME_KEY = "brand_theme"
        const val BRAND_THEME_REVISION_KEY = "brand_theme_revision"
    }
}

/**
 * MODERN and ROUNDED both map to sans-serif here; only CLASSIC uses a serif family.
 */
internal fun citizenTypography(font: CitizenFont): Typography {
    val family = when (font) {
        CitizenFont.MODERN -> FontFamily.SansSerif
        CitizenFont.ROUNDED -> FontFamily.SansSerif
        CitizenFont.CLASSIC -> FontFamily.Serif
    }
    // Starts from Material 3 default sizes and line heights and overrides only the family, weight
    // and platform style.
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
 * A null weight keeps the base style's own weight, as the body styles rely on.
 */
private fun TextStyle.citizenTextStyle(
    family: FontFamily,
    weight: FontWeight? = null
): TextStyle = copy(
    fontFamily = family,
    fontWeight = weight ?: fontWeight,
    platformStyle = CitizenSafeFontBounds
)
