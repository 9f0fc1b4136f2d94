/*
 * Stores and reads the citizen's language choice and uses it to pick UI text. From API 33 the
 * choice is read back from the system's per-app locales; before that it is read from private
 * shared preferences and applied through wrapBaseContext. apply writes both stores and then lets
 * the system update the app, or recreates an Activity, so the new locale takes effect.
 * citizenUiText chooses between two strings from the current configuration, and
 * CitizenLanguagePicker shows one button per language, marking the one selected returns.
 */
package com.telberel.mydasma

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

object CitizenLanguagePreferences {
    private const val PREFERENCES = "mydasma_language"
    private const val KEY = "language"

    fun selected(context: Context): CitizenLanguage {
        // Only the first of several app locales counts, so "fil-PH,en" gives "fil-PH"; a missing
        // stored value falls through to SYSTEM.
        val tag = if (Build.VERSION.SDK_INT >= 33) {
            context.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags().substringBefore(',')
        } else context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, "").orEmpty()
        return languageForTag(tag)
    }

    /**
     * Only the lowercased primary subtag is compared, so "EN-us" maps to ENGLISH, both "fil" and
     * "tl" map to FILIPINO, and any other tag maps to SYSTEM.
     */
    internal fun languageForTag(tag: String): CitizenLanguage = when (tag.substringBefore('-').lowercase()) {
        "en" -> CitizenLanguage.ENGLISH
        "fil", "tl" -> CitizenLanguage.FILIPINO
        else -> CitizenLanguage.SYSTEM
    }

    // Before API 33 there are no per-app locales, so the stored choice is applied to the base context.
    fun wrapBaseContext(context: Context): Context {
        if (Build.VERSION.SDK_INT >= 33) return context
        val language = selected(context)
        if (language == CitizenLanguage.SYSTEM) return context
        // Copies the configuration so the incoming context's own resources are left unchanged.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocales(android.os.LocaleList.forLanguageTags(language.tag))
        return context.createConfigurationContext(configuration)
    }

    fun apply(context: Context, language: CitizenLanguage) {
        // Returning early when nothing changed avoids resetting the locale or recreating the
        // Activity for no reason.
        if (selected(context) == language) return
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY, language.tag).apply()
        // Below API 33, only an Activity is recreated; any other context just stores the choice
        // until wrapBaseContext next runs.
        if (Build.VERSION.SDK_INT >= 33) {
            context.getSystemService(LocaleManager::class.java).applicationLocales = LocaleList.forLanguageTags(language.tag)
        } else (context as? Activity)?.recreate()
    }
}

@Composable
fun citizenUiText(english: String, filipino: String): String {
    // Reads the configuration's first locale, so the text follows the locale actually applied, not
    // the stored choice.
    val language = LocalConfiguration.current.locales[0]?.language.orEmpty()
    return if (language == "fil" || language == "tl") filipino else english
}

@Composable
fun CitizenLanguagePicker() {
    val context = LocalContext.current
    // Read on every recomposition rather than remembered, so the check mark follows the latest
    // stored choice.
    val selected = CitizenLanguagePreferences.selected(context)
    Column(Modifier, Arrangement.Top, Alignment.Start) {
        Text(citizenUiText("Language", "Wika"))
        Spacer(Modifier.height(8.dp))
        CitizenAdaptiveActionGroup(CitizenLanguage.entries.map<CitizenLanguage, @Composable (Modifier) -> Unit> { language ->
            val label = when (language) {
                CitizenLanguage.SYSTEM -> citizenUiText("Device language", "Wika ng telepono")
                CitizenLanguage.FILIPINO -> "Filipino"
                CitizenLanguage.ENGLISH -> "English"
            }
            { modifier -> CitizenOutlinedButton({ CitizenLanguagePreferences.apply(context, language) },
                modifier) {
                // The current choice gets a check icon; the others show plain text.
                if (selected == language) CitizenButtonLabel(
                    label,
                    Icons.Default.CheckCircle
                ) else CitizenButtonText(label)
            } }
        })
    }
}
