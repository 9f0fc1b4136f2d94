/*
 * Shows a card that compares the installed build with the release published online, fetched once
 * when the card enters composition. The card starts with no release, asks
 * MyDasmaUpdateChecker.available for one inside a LaunchedEffect, and recomposes when the result
 * is written into remembered state. Until a release arrives, the text falls back to "not checked"
 * and "not published" wording. An Update button that opens the release channel's download page
 * appears only when the published code is higher than the installed one.
 */
package com.telberel.mydasma

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private const val MAX_CACHED_RELEASE_AGE_MS = 24 * 60 * 60 * 1_000L

private const val UPDATE_CHECK_INTERVAL_MS = 6 * 60 * 60 * 1_000L

@Composable
fun MyDasmaAppVersionDetails() {
    val context = LocalContext.current
    // Null drives every fallback below, so the card renders straight away without waiting for the
    // check.
    val siteRelease = remember { mutableStateOf<PublishedRelease?>(null) }

    // Keyed on Unit, so the check runs once each time the card enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        siteRelease.value = MyDasmaUpdateChecker.available(context.applicationContext)
    }

    // The state is copied into a local val so the null check at the button can smart-cast it; a
    // delegated state read cannot be smart-cast.
    val publishedRelease = siteRelease.value
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives the label all remaining width, which pushes the version name to
                // the right edge of the row.
                Text(
                    citizenUiText("MyGenTri app version", "Bersiyon ng MyGenTri app"),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
                Spacer(Modifier.width(8.dp))
                Text(BuildConfig.VERSION_NAME, style = MaterialTheme.typography.labelMedium)
            }
            Text(
                citizenUiText(
                    "Installed: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}). Published: ${publishedRelease?.name ?: "not checked"}.",
                    "Naka-install: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}). Inilathala: ${publishedRelease?.name ?: "hindi pa nasuri"}."
                ),
                style = MaterialTheme.typography.bodySmall
            )
            // This is null when there is no release yet or when the release carries no minimum
            // code, and either case selects the "not published" sentence below.
            val minimumSupportedText = publishedRelease?.minimumSupportedCode?.let { minimumSupported ->
                    citizenUiText(
                        "Published minimum supported build: $minimumSupported.",
                        "Inilathalang minimum na supported build: $minimumSupported."
                    )
                }
            Text(
                minimumSupportedText
                    ?: citizenUiText(
                        "Minimum supported build: not published. Availability of an update does not establish a support policy.",
                        "Minimum na supported build: hindi pa inilathala. Hindi sapat ang update para matukoy ang support policy."
                    ),
                style = MaterialTheme.typography.bodySmall
            )
            // For example, with an installed VERSION_CODE of 41, a published code of 42 shows the
            // button, while a code of 41 or a null release hides it.
            if (publishedRelease != null && publishedRelease.code > BuildConfig.VERSION_CODE) {
                // Keyed on context, so the same click lambda is reused across recompositions until
                // the context changes.
                Button(onClick = remember(context) {
                    {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(MyDasmaUpdateChecker.downloadPage(BuildConfig.RELEASE_CHANNEL)))
                        )
                    }
                }) { Text(citizenUiText("Update", "I-update")) }
            }
        }
    }
}
