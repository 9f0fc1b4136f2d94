/*
 * Renders a full-width gate card stacking the gate's icon, title, message and a full-width action
 * button, 8 dp apart. It overloads the one-argument ResidentRequestGateCard by taking an action
 * callback. It also shows the title and message as given, without citizenFormLabel.
 */
package com.telberel.mydasma

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shown in place of a request form while the account can't file yet; its action leads to the profile. */
@Composable
internal fun ResidentRequestGateCard(gate: ResidentRequestGatePresentation, onAction: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The icon has no content description, so screen readers skip it and read the title
            // instead.
            Icon(gate.icon, null, tint = citizenAccentColor(gate.accent))
            Text(gate.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(gate.message, style = MaterialTheme.typography.bodyMedium)
            // A click only calls onAction; the caller decides where it leads.
            CitizenPrimaryButton(onClick = onAction, modifier = Modifier.fillMaxWidth()) {
                CitizenButtonLabel(text = gate.actionLabel, icon = Icons.Filled.ArrowForward)
            }
        }
    }
}
