package com.telberel.mydasma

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

@Composable
fun citizenUiText(english: String, filipino: String): String {
    // This follows the resolved configuration, not the saved preference, and treats "tl" as
    // Filipino too.
    val language = LocalConfiguration.current.locales[0]?.language.orEmpty()
    return if (language == "fil" || language == "tl") filipino else english
}

@Composable
fun CitizenLanguagePicker() {
    val context = LocalContext.current
    // This is not observable state, so the checkmark shows the value read when this composes.
    val selected = CitizenLanguagePreferences.selected(context)
    Column(Modifier, Arrangement.Top, Alignment.Start) {
        Text(citizenUiText("Language", "Wika"))
        Spacer(Modifier.height(8.dp))
        // There is one button per enum entry in declaration order, and each takes the modifier the
        // group passes in.
        CitizenAdaptiveActionGroup(CitizenLanguage.entries.map<CitizenLanguage, @Composable (Modifier) -> Unit> { language ->
            val label = when (language) {
                CitizenLanguage.SYSTEM -> citizenUiText("Device language", "Wika ng telepono")
                // Language names stay in their own language whatever the UI language is.
                CitizenLanguage.FILIPINO -> "Filipino"
                CitizenLanguage.ENGLISH -> "English"
            }
            { modifier -> CitizenOutlinedButton({ CitizenLanguagePreferences.apply(context, language) },
                modifier) {
                if (selected == language) CitizenButtonLabel(
                    label,
                    Icons.Default.CheckCircle
                ) else CitizenButtonText(label)
            } }
        })
    }
}
