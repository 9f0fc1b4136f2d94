package com.telberel.mydasma

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver means these labels can only be called inside a Row, which lines up the
 * icon, spacer and text side by side.
 */
@Composable
private fun RowScope.AskAboutCityInfo() {
    // A null description marks the icon as decorative, so accessibility services read only the
    // text next to it.
    Icon(Icons.Default.Search, null)
    // Inside a Row, the spacer's size becomes the horizontal gap between the icon and the text.
    Spacer(Modifier.size(7.dp))
    // Each citizenUiText call takes the English wording first and the Filipino wording second.
    // Keep that order when adding labels.
    Text(citizenUiText("Ask about city information", "Magtanong tungkol sa lungsod"), fontWeight = FontWeight.Medium)
}

@Composable
private fun SearchOfficesHint() {
    Text(citizenUiText("Search offices or barangays", "Hanapin ang opisina o barangay"))
}

@Composable
private fun OfficeNameHint() {
    Text(citizenUiText("Office name or barangay", "Pangalan ng opisina o barangay"))
}

@Composable
private fun SearchIcon() {
    Icon(Icons.Default.Search, null)
}

/**
 * This icon has no text beside it in this function, so it carries its own content description for
 * screen readers. The labels that pair an icon with text pass null instead.
 */
@Composable
private fun ClearSearchIcon() {
    Icon(Icons.Default.Close, citizenUiText("Clear directory search", "Burahin ang paghahanap"))
}

@Composable
private fun RowScope.CallLabel() {
    CitizenButtonLabel(citizenUiText("Call", "Tumawag"), Icons.Default.Call)
}

@Composable
private fun RowScope.ViewLabel() {
    CitizenButtonLabel(citizenUiText("View", "Tingnan"), Icons.Default.ExpandMore)
}

@Composable
private fun RowScope.RetryFullTextLabel() {
    Text(citizenUiText("Retry full text", "Subukang muli ang buong teksto"))
}

@Composable
private fun RowScope.OpenPublishedImageLabel() {
    Text(citizenUiText("Open published image", "Buksan ang inilathalang larawan"))
}

@Composable
private fun RowScope.OpenOfficialDocumentLabel() {
    Icon(Icons.Default.Download, null)
    Spacer(Modifier.size(7.dp))
    Text(citizenUiText("Open official document", "Buksan ang opisyal na dokumento"))
}

@Composable
private fun RowScope.OpenFullRecordLabel() {
    Icon(Icons.Default.Public, null)
    Spacer(Modifier.size(7.dp))
    Text(citizenUiText("Open full record on City Website", "Buksan ang buong tala sa City Website"))
}

@Composable
private fun RowScope.CallCityHallLabel() {
    Icon(Icons.Default.Call, null)
    Spacer(Modifier.size(6.dp))
    Text(citizenUiText("Call City Hall", "Tawagan ang City Hall"))
}

@Composable
private fun RowScope.EmailCityHallLabel() {
    Icon(Icons.Default.Email, null)
    Spacer(Modifier.size(6.dp))
    Text(citizenUiText("Email City Hall", "Mag-email sa City Hall"))
}

@Composable
private fun RowScope.TryAgainLabel() {
    Icon(Icons.Default.Refresh, null)
    Spacer(Modifier.size(6.dp))
    Text(citizenUiText("Try again", "Subukan muli"))
}

@Composable
private fun AllCityInformationLabel() {
    Text(citizenUiText("All city information", "Lahat ng impormasyon"))
}
