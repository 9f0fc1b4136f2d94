package com.telberel.mydasma

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The dashboard's hotlines, emergency lines first. Calling opens the dialer with the number filled
 * in; the citizen still places the call.
 */
@Composable
internal fun CitizenEmergencyScreen(hotlines: List<Hotline>, isLoading: Boolean) {
    val context = LocalContext.current
    Text(
        citizenUiText("Emergency contacts", "Mga hotline"),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.semantics { heading() }
    )
    Text(
        citizenUiText("In a life-threatening emergency, call the first number below.", "Sa oras ng panganib sa buhay, tawagan ang unang numero sa ibaba."),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Spacer(Modifier.height(12.dp))
    if (hotlines.isEmpty()) {
        Text(
            if (isLoading) citizenUiText("Loading the city's hotlines…", "Kinukuha ang mga hotline…")
            else citizenUiText("The hotlines could not be loaded. Try again when online.", "Hindi makuha ang mga hotline. Subukan muli kapag may internet.")
        )
    }
    // sortedByDescending is stable, so each group keeps the server's order.
    hotlines.sortedByDescending { it.isEmergency }.forEach { hotline ->
        Surface(
            Modifier.fillMaxWidth().padding(bottom = 8.dp),
            shape = CitizenDesignTokens.cardShape,
            color = if (hotline.isEmergency) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Column(Modifier.padding(12.dp)) {
                Text(hotline.officeName, fontWeight = FontWeight.SemiBold)
                Text(listOf(hotline.category, hotline.notes).filter(String::isNotBlank).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                Text(hotline.contactNo, style = MaterialTheme.typography.titleMedium)
                val number = hotline.contactNo.filter { it.isDigit() || it == '+' }
                if (number.any(Char::isDigit)) {
                    Spacer(Modifier.height(6.dp))
                    CitizenPrimaryButton(onClick = {
                        // A device without a phone app has no dialer to open.
                        runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                            .onFailure { if (it !is ActivityNotFoundException) throw it }
                    }) {
                        CitizenButtonLabel(text = citizenUiText("Call ${hotline.officeName}", "Tawagan ang ${hotline.officeName}"), icon = Icons.Filled.Call)
                    }
                }
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    CitizenHelpAction(hotlines)
}
