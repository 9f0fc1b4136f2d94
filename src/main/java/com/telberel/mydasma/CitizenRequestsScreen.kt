/*
 * Shows the citizen's requests as the given dashboard holds them, or hands the whole screen to the
 * detail view while a reference is focused. Searches and page loads go through the gateway, and
 * this screen tracks only whether each one is still running. The rows, counts and page info always
 * come from the dashboard argument, so new results appear once the caller passes a new dashboard.
 * Tapping a row writes its reference into the shared focus state, and closing the detail clears it
 * again.
 */
package com.telberel.mydasma

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * My Requests: the dashboard's requests with their counts, the group picker, the search and the
 * next page; a focused request opens its detail instead of the list.
 */
@Composable
internal fun CitizenRequestsScreen(
    dashboard: Dashboard?,
    requests: CitizenRequestsGateway,
    focusedRequestReference: MutableState<String?>,
    documentCards: @Composable (CitizenRequest) -> Unit = {}
) {
    // A non-null focused reference replaces the list with the detail screen. The detail gets the
    // reference even when no loaded request matches it, and its request argument is then null.
    val focused = focusedRequestReference.value
    if (focused != null) {
        CitizenRequestDetailScreen(
            reference = focused,
            request = dashboard?.requests.orEmpty().firstOrNull { it.reference == focused },
            requests = requests,
            onClose = { focusedRequestReference.value = null },
            // A document request's appointment, waitlist and queue cards are passed here as documentCards.
            documentCards = documentCards
        )
        // Returning here keeps the heading, search field and list out of composition while the
        // detail is open.
        return
    }
    // Seeded once from the gateway's active query and kept across recreation, so typing here
    // changes nothing until a search starts.
    val query = rememberSaveable { mutableStateOf(requests.activeQuery) }
    // The busy flags are plain remembered state, so they start false again if the screen is
    // recreated.
    val searching = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val shown = dashboard?.requests.orEmpty()
    val page = dashboard?.requestPage ?: CitizenRequestPageInfo()
    // Shared by the group chips and the Search button. It marks a search as running, and the
    // gateway's completion callback clears the mark. The chips pass the newly picked group, while
    // the button passes the group already active, so a button search only re-runs the typed query.
    val search = { group: String ->
        searching.value = true
        requests.search(query.value, group) { searching.value = false }
    }

    Text(stringResource(R.string.requests_heading), style = MaterialTheme.typography.headlineSmall)
    Spacer(Modifier.height(8.dp))
    RequestGroupPicker(requests.activeGroup, dashboard?.requestCounts, onPick = search)
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        label = { Text(stringResource(R.string.search_loaded_requests)) },
        placeholder = { Text(stringResource(R.string.search_here)) },
        singleLine = true,
        shape = CitizenDesignTokens.fieldShape,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(8.dp))
    CitizenFormActionRow {
        // Disabled until the running search calls back.
        CitizenPrimaryButton(onClick = { search(requests.activeGroup) }, enabled = !searching.value) {
            CitizenButtonLabel(citizenUiText("Search", "Hanapin"), Icons.Filled.Search)
        }
    }
    Spacer(Modifier.height(12.dp))
    // With no rows, the message tells a running search apart from an empty result. Once rows
    // exist, no message shows even while searching.
    if (shown.isEmpty()) {
        Text(
            if (searching.value) citizenUiText("Searching…", "Hinahanap…")
            else citizenUiText("No requests to show.", "Walang maipakitang kahilingan."),
            style = MaterialTheme.typography.bodyMedium
        )
    }
    shown.forEach { request ->
        RequestRow(request) { focusedRequestReference.value = request.reference }
        Spacer(Modifier.height(8.dp))
    }
    if (page.hasMore) {
        // The total counts every match, so the rest is what the server still holds.
        val remaining = (page.totalItems - shown.size).coerceAtLeast(0)
        // At zero the count line is skipped, but the hint and button still show while hasMore is
        // true.
        if (remaining > 0) Text(stringResource(R.string.requests_group_more, remaining), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.requests_search_more), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(4.dp))
        // Disabled from the tap until the gateway calls back, so only one page load runs at a time
        // from here.
        CitizenOutlinedButton(
            onClick = {
                loadingMore.value = true
                requests.loadNext { loadingMore.value = false }
            },
            enabled = !loadingMore.value
        ) {
            CitizenButtonLabel(citizenUiText("Load more requests", "Magpakita pa ng kahilingan"), Icons.Filled.ExpandMore)
        }
    }
}

/**
 * Tapping the chip that is already selected does nothing, so it never re-searches the current
 * group. Each label is built from its group and the counts, which may be null.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun RequestGroupPicker(selected: String, counts: CitizenRequestCounts?, onPick: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("", "complaint", "service").forEach { group ->
            val (english, filipino) = MynagaRequestGroupPickerTitle(group)
            FilterChip(
                selected = selected == group,
                onClick = { if (selected != group) onPick(group) },
                label = { Text(MynagaRequestGroupPickerLabel(citizenUiText(english, filipino), group, counts)) }
            )
        }
    }
}

@Composable
private fun RequestRow(request: CitizenRequest, onOpen: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = CitizenDesignTokens.cardShape,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(Modifier.padding(12.dp)) {
            // A blank title falls back to the reference, so every card has a headline.
            Text(request.title.ifBlank { request.reference }, fontWeight = FontWeight.SemiBold)
            Text("${request.reference} · ${request.status}", style = MaterialTheme.typography.bodySmall)
            if (request.lastEventTitle.isNotBlank()) {
                Text(request.lastEventTitle, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
