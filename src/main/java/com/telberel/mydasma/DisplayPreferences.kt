package com.telberel.mydasma

import android.content.Context
import android.content.SharedPreferences

class DisplayPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("mydasma_display", Context.MODE_PRIVATE)

    /**
     * Unknown stored names make valueOf throw, falling back to SYSTEM.
     */
    fun theme(): CitizenTheme = runCatching {
        CitizenTheme.valueOf(preferences.getString("theme", CitizenTheme.SYSTEM.name) ?: CitizenTheme.SYSTEM.name)
    }.getOrDefault(CitizenTheme.SYSTEM)

    fun font(): CitizenFont = runCatching {
        CitizenFont.valueOf(preferences.getString("font", CitizenFont.MODERN.name) ?: CitizenFont.MODERN.name)
    }.getOrDefault(CitizenFont.MODERN)

    /**
     * Null when no theme is stored or it is unrecognised; a revision below 1 reads as 1.
     */
    fun appearance(): Appearance? {
        val themeValue = preferences.getString(BRAND_THEME_KEY, null) ?: return null
        val theme = CitizenBrandTheme.fromServerOrNull(themeValue) ?: return null
        val revision = preferences.getInt(BRAND_THEME_REVISION_KEY, 0)
        return Appearance(theme, revision.takeIf { it > 0 } ?: 1)
    }

    fun brandTheme(): CitizenBrandTheme = appearance()?.theme ?: CitizenBrandTheme.EMERALD
    /**
     * 0 means nothing stored; appearance() never yields below 1.
     */
    fun themeRevision(): Int = appearance()?.revision ?: 0

    fun save(theme: CitizenTheme, font: CitizenFont) {
        preferences.edit().putString("theme", theme.name).putString("font", font.name).apply()
    }

    @Synchronized
    fun saveAppearance(candidate: Appearance): Appearance {
        if (candidate.revision < 1) return appearance() ?: candidate
        val current = appearance()
        // Only strictly newer revisions win; stored 3 rejects candidate 3.
        if (current != null && candidate.revision <= current.revision) return current
        val committed = preferences.edit()
            .putString(BRAND_THEME_KEY, candidate.theme.wireKey)
            .putInt(BRAND_THEME_REVISION_KEY, candidate.revision)
            .commit()
        // commit() reports failure synchronously; then return what is actually stored.
        return if (committed) candidate else appearance() ?: current ?: candidate
    }

    private companion object {
        const val BRAND_THEME_KEY = "brand_theme"
        const val BRAND_THEME_REVISION_KEY = "brand_theme_revision"
    }
}
