/*
 * Renders the profile status section and a compact gate card beneath it. The status lines read
 * from the dashboard's profile setup and from its enrollment task. The task may be null, and then
 * only the setup's lines show. The gate card shows the gate's icon, title and message and offers
 * no action.
 */
package com.telberel.mydasma

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The profile after submission: its review status, the verification visit when one is scheduled,
 * and whether requests can be filed yet.
 */
@Composable
internal fun ResidentProfileStatus(dashboard: Dashboard) {
    val setup = dashboard.profileSetup
    val task = dashboard.residentEnrollment
    Text(citizenFormLabel("Resident profile"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    Text(citizenFormOption(setup.status), style = MaterialTheme.typography.titleMedium)
    if (setup.message.isNotBlank()) Text(setup.message)
    // The reference line shows only when a task exists and its reference is not blank.
    task?.reference?.takeIf { it.isNotBlank() }?.let { Text(citizenUiText("Reference: $it", "Reference: $it")) }
    // The setup's resident number comes first; the task's number is used only when the setup's is
    // blank, and the line is skipped when both are blank.
    setup.officialResidentNumber.ifBlank { task?.officialResidentNumber.orEmpty() }.takeIf { it.isNotBlank() }?.let {
        Text(citizenUiText("Resident number: $it", "Numero ng residente: $it"))
    }
    // A complete visit shows only the done line, even if a date is set. An unfinished visit with
    // no scheduled date shows no visit line, though its estimate notice can still appear.
    task?.verificationProgress?.let { progress ->
        if (progress.complete) {
            Text(citizenUiText("Verification visit done", "Tapos na ang verification visit"))
        } else if (progress.scheduledDateLabel.isNotBlank()) {
            // Blank parts are dropped before joining. For example, date "A", session "" and review
            // window "C" give "Verification visit: A · C".
            Text(citizenUiText("Verification visit: ", "Verification visit: ") +
                listOf(progress.scheduledDateLabel, progress.sessionLabel, progress.reviewWindowLabel).filter { it.isNotBlank() }.joinToString(" · "))
        }
        if (progress.estimateNotice.isNotBlank()) Text(progress.estimateNotice, style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.padding(top = 8.dp))
    ResidentRequestGateCard(residentRequestGatePresentation(dashboard))
}

/** The gate a service, complaint or document entry shows while requests are not open yet. */
@Composable
internal fun ResidentRequestGateCard(gate: ResidentRequestGatePresentation) {
    // This one-argument overload has no action and passes title and message through
    // citizenFormLabel, unlike the two-argument card.
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp)) {
            Icon(gate.icon, null, tint = citizenAccentColor(gate.accent))
            Spacer(Modifier.width(12.dp))
            Column {
                Text(citizenFormLabel(gate.title), fontWeight = FontWeight.SemiBold)
                Text(citizenFormLabel(gate.message), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
