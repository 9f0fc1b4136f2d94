/*
 * Lays out a warning card with a two-step choice. At first only "Compare drafts" and "Discard
 * saved draft" appear. Once the caller turns on showComparison, the card lists each differing
 * field and offers either the saved draft or this phone's text. The card only renders and forwards
 * clicks. The caller owns the comparison flag, the running flag and what each choice does.
 */
package com.telberel.mydasma

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shown when the server's draft changed after this phone's text was typed: the citizen compares
 * them field by field and keeps one, or discards the saved draft.
 */
@Composable
internal fun ResidentDraftComparisonCard(
    phoneValues: Map<String, String>,
    savedDraft: ResidentEnrollmentDraftState?,
    showComparison: Boolean,
    running: Boolean,
    onCompare: () -> Unit,
    onUseSaved: () -> Unit,
    onKeepPhone: () -> Unit,
    onDiscardSaved: () -> Unit
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(citizenUiText("A newer draft is saved on MyGenTri", "May mas bagong draft sa MyGenTri"), fontWeight = FontWeight.SemiBold)
            Text(
                citizenUiText(
                    "This phone has text typed over an older copy. Compare them before continuing.",
                    "May tinype sa teleponong ito sa mas lumang kopya. Paghambingin muna bago magpatuloy."
                ),
                style = MaterialTheme.typography.bodySmall
            )
            // Rows appear only when comparison is on and a saved draft exists; with comparison on
            // but no saved draft, the use and keep buttons still show with no rows above them.
            if (showComparison && savedDraft != null) {
                // Each row gives the field label, then the typed and saved values in quotes. For
                // example, typed "A" and saved "B" read as "<label>: this phone “A” · saved “B”".
                residentDraftDifferences(phoneValues, savedDraft.values).forEach { difference ->
                    Text(
                        "${citizenFormLabel(difference.field)}: ${citizenUiText("this phone", "teleponong ito")} “${difference.typed}” · " +
                            "${citizenUiText("saved", "naka-save")} “${difference.saved}”",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            CitizenFormActionRow {
                // Before comparing, only the compare action is offered, so the citizen can't pick
                // a side without first seeing the differences.
                if (!showComparison) {
                    // Every button is disabled while running, so a second choice can't start while
                    // one is in progress.
                    CitizenOutlinedButton(onClick = onCompare, enabled = !running) {
                        CitizenButtonLabel(citizenUiText("Compare drafts", "Paghambingin"), Icons.Filled.CompareArrows)
                    }
                } else {
                    CitizenOutlinedButton(onClick = onUseSaved, enabled = !running) {
                        CitizenButtonLabel(citizenUiText("Use saved draft", "Gamitin ang naka-save"), Icons.Filled.CloudDownload)
                    }
                    CitizenOutlinedButton(onClick = onKeepPhone, enabled = !running) {
                        CitizenButtonLabel(citizenUiText("Keep this phone's text", "Panatilihin ang nasa telepono"), Icons.Filled.PhoneAndroid)
                    }
                }
                // Discarding the saved draft stays available in both steps.
                CitizenOutlinedButton(onClick = onDiscardSaved, enabled = !running) {
                    CitizenButtonLabel(citizenUiText("Discard saved draft", "Itapon ang naka-save"), Icons.Filled.Delete)
                }
            }
        }
    }
}
