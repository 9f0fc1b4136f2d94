/*
 * Renders the portal notice from three inputs: the form residentPortalForm picks, an opening flag
 * and the last issue. The heading, message and button appear only when a form is due. The spinner
 * and the error line can still show on their own, for example after a failed open once no form is
 * due.
 */
package com.telberel.mydasma

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The resident form the portal keeps for this account, if any, with its opening state and the
 * last failure to open it. Shows nothing when there is nothing to say.
 */
@Composable
internal fun ResidentPortalNotice(
    setup: ResidentProfileSetup?,
    opening: Boolean,
    issue: String?,
    onOpen: (String) -> Unit
) {
    val form = residentPortalForm(setup)
    // Returning here also skips the trailing spacer, so an empty notice takes no room.
    if (form == null && !opening && issue == null) return
    // A non-null form already implies a non-null setup; the extra check lets the compiler treat
    // setup as non-null below.
    if (form != null && setup != null) {
        Text(
            if (form == "link") citizenUiText("Link your resident record", "I-link ang iyong rekord bilang residente")
            else citizenUiText("Update your resident profile", "I-update ang iyong profile bilang residente"),
            fontWeight = FontWeight.SemiBold
        )
        if (setup.message.isNotBlank()) Text(setup.message, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        // The button passes "link" or "profile" to onOpen and is disabled while opening, so
        // repeated taps don't start a second open.
        CitizenPrimaryButton(onClick = { onOpen(form) }, enabled = !opening) {
            CitizenButtonLabel(text = citizenUiText("Open secure form", "Buksan ang ligtas na form"), icon = Icons.Filled.Lock)
        }
    }
    if (opening) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    issue?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    Spacer(Modifier.height(12.dp))
}
