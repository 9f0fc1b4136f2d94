/*
 * Shows a help pill that opens a dialog of fixed troubleshooting tips, an optional message the
 * user can copy, and up to three dial buttons for official contacts. Two remembered flags drive
 * it: showDialog decides whether the dialog is composed at all, and copied switches the copy
 * button's label once a copy is made. Tapping the pill sets showDialog and clears copied, so each
 * opening starts with the uncopied label. The hotline list is filtered again on every
 * recomposition, and only the dialog reads it.
 */
package com.telberel.mydasma

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

@Composable
fun CitizenHelpAction(hotlines: List<Hotline> = emptyList(), message: String? = null) {
    var showDialog by remember { mutableStateOf(false) }
    // Stays true after the dialog is closed; only the pill's click clears it.
    var copied by remember { mutableStateOf(false) }
    val clipboardManager = LocalClipboardManager.current
    val uriHandler = LocalUriHandler.current
    val configuration = LocalConfiguration.current
    // Caps the dialog body at half the screen height, for example 400 dp on a screen 800 dp tall;
    // anything longer scrolls inside the column.
    val dialogMaxHeight = configuration.screenHeightDp.dp * 0.5f
    val helpLabel = citizenUiText("Need help?", "Kailangan ng tulong?")
    // Drops emergency lines and entries whose number has no digit at all, such as "N/A", then
    // removes entries with the same office name and the same number, keeping the first. One office
    // with two different numbers keeps both. Only the first three remaining entries, in list
    // order, are shown.
    val selectedHotlines = hotlines
        .filter { !it.isEmergency && it.contactNo.any { c -> c.isDigit() } }
        .distinctBy { it.officeName to it.contactNo }
        .take(3)

    CitizenActionPill(
        label = helpLabel,
        onClick = { showDialog = true; copied = false },
        icon = Icons.Filled.HelpOutline
    )

    // A tap outside the dialog and the OK button both only clear showDialog and leave copied as it
    // is.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text(helpLabel) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier
                        .heightIn(max = dialogMaxHeight)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text(citizenUiText(
                        "1. After a submit or save error, check your profile or My Requests before sending again.",
                        "1. Kapag may error sa pag-save o submit, tingnan muna ang profile o Mga Request Ko bago ulitin."
                    ))
                    Text(citizenUiText(
                        "2. For a connection problem, reconnect and tap Retry. Keep your draft.",
                        "2. Kapag mahina ang internet, kumonekta muli at pindutin ang Subukan muli. Itabi ang draft."
                    ))
                    Text(citizenUiText(
                        "3. For a correction or pending review, follow the next step shown on the profile or request.",
                        "3. Para sa correction o pending review, sundin ang susunod na hakbang sa profile o request."
                    ))
                    // A null or blank message hides both the message text and its copy button.
                    // After this check, message is used as a non-null String.
                    if (!message.isNullOrBlank()) {
                        Text(
                            text = message,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Puts the whole message on the clipboard and switches the label to the
                        // copied text until the pill is tapped again.
                        CitizenOutlinedButton(
                            onClick = { clipboardManager.setText(AnnotatedString(message)); copied = true },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            CitizenButtonLabel(
                                text = if (copied) {
                                    citizenUiText("Copied", "Nakopya")
                                } else {
                                    citizenUiText("Copy message and Reference", "Kopyahin ang mensahe at Reference")
                                },
                                icon = Icons.Filled.ContentCopy
                            )
                        }
                    }
                    if (selectedHotlines.isNotEmpty()) {
                        Spacer(Modifier.height(2.dp))
                        Text(citizenUiText("Official contacts", "Mga opisyal na contact"))
                        // Each button keeps only the digits and plus signs of the number before
                        // dialing, so "+63 (2) 8123-4567" becomes the URI "tel:+63281234567".
                        selectedHotlines.forEach { hotline ->
                            CitizenOutlinedButton(
                                onClick = {
                                    val clean = hotline.contactNo.filter { it.isDigit() || it == '+' }
                                    uriHandler.openUri("tel:$clean")
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                CitizenButtonLabel(text = hotline.officeName, icon = Icons.Filled.Call)
                            }
                        }
                    }
                }
            },
            confirmButton = {
                CitizenOutlinedButton(onClick = { showDialog = false }) { Text("OK") }
            }
        )
    }
}
