/*
 * Renders an optional area picker for a resident's address: a full-width button shows the current
 * choice and opens a searchable dropdown holding a "none" item plus the area options for the
 * chosen barangay. The caller owns the data (the list state, the selected string and the
 * callbacks); this function keeps only whether the menu is open, the search text and the measured
 * width of the button. Choices leave through onSelected and reloads through onReload, while a
 * numeric openRequest lets the caller open the menu from outside, acknowledged through
 * onOpenRequestConsumed. Notes under the button explain loading, failure, an empty list, a
 * general-only list and a saved choice missing from the current list.
 */
package com.telberel.mydasma

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ResidentRegisteredAreaPicker(
    state: ResidentAreaListState,
    selected: String,
    onReload: () -> Unit,
    onSelected: (String) -> Unit,
    openRequest: Long = 0L,
    onOpenRequestConsumed: (Long) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // expanded and query are remembered with state.barangay as key, so choosing another barangay
    // closes an open menu and drops any typed search; the width below has no key because it
    // depends only on layout.
    var expanded by remember(state.barangay) { mutableStateOf(false) }
    var query by remember(state.barangay) { mutableStateOf("") }
    // Holds 0 until the first onSizeChanged pass, so the popup width is 0.dp until the anchor box
    // has been measured.
    var triggerWidthPx by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    val focusManager = LocalFocusManager.current
    val loading = state.status == ResidentAreaLoadStatus.LOADING
    // Recomputed on every recomposition from the current options and query, so typing or a
    // reloaded list updates the menu without any extra state.
    val filteredOptions = residentAreaMatches(state.options, query)
    val barangayReady = state.barangay.isNotBlank()
    val popupWidth = with(density) { triggerWidthPx.toDp() }

    // Restarts whenever the barangay or openRequest changes. A positive request opens the menu
    // only if a barangay is set and nothing is loading, but it is reported as consumed either way
    // so the caller can reset it. For example, a request of 3 arriving while loading leaves the
    // menu closed and still calls onOpenRequestConsumed(3); zero, negative values and the default
    // 0L never open it.
    LaunchedEffect(state.barangay, openRequest) {
        if (openRequest > 0L) {
            query = ""
            // Takes focus off any other field before the menu appears, matching what a tap on the
            // button does.
            focusManager.clearFocus()
            expanded = barangayReady && !loading
            onOpenRequestConsumed(openRequest)
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The trigger and dropdown share this anchor so the popup follows
        // the selection field and uses its measured width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { triggerWidthPx = it.width },
            contentAlignment = Alignment.TopStart
        ) {
            // The click resets the search so each opening starts from the full filtered list; the
            // button stays disabled without a barangay or while loading.
            OutlinedButton(
                onClick = {
                    query = ""
                    focusManager.clearFocus()
                    expanded = true
                },
                enabled = barangayReady && !loading,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .testTag("resident-area-picker"),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(
                        citizenUiText(
                            "Subdivision / Purok / Area (optional)",
                            "Subdivision / Purok / Lugar (opsyonal)"
                        ),
                        style = MaterialTheme.typography.labelMedium
                    )
                    // A saved selection takes precedence over every placeholder, so "Purok 2"
                    // stays visible even while loading or with a blank barangay; otherwise the
                    // placeholder follows the missing barangay, then loading, then the empty
                    // choice.
                    val displayedSelection = when {
                        selected.isNotBlank() -> selected
                        !barangayReady -> citizenUiText(
                            "Select a barangay first",
                            "Pumili muna ng barangay"
                        )
                        loading -> citizenUiText(
                            "Reloading registered areas...",
                            "Nilo-load muli ang mga nakatalang lugar..."
                        )
                        else -> citizenUiText(
                            "No subdivision / purok",
                            "Walang subdivision / purok"
                        )
                    }
                    Text(
                        text = displayedSelection,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.testTag("resident-area-selection")
                    )
                }
                Icon(Icons.Default.ExpandMore, contentDescription = null)
            }

            // Visibility is gated again on barangay and loading, so the menu hides while a load
            // runs even if expanded is still true.
            DropdownMenu(
                expanded = expanded && barangayReady && !loading,
                onDismissRequest = { expanded = false },
                modifier = Modifier
                    .width(popupWidth)
                    .heightIn(max = 360.dp)
                    .testTag("resident-area-menu")
            ) {
                // The search field sits inside the menu; each edit changes query, which refilters
                // the items on the next recomposition.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    label = { Text(citizenUiText("Search areas", "Maghanap ng lugar")) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .testTag("resident-area-search")
                )
                // Two empty cases are told apart: the barangay has no options at all, or options
                // exist but the query filters all of them out.
                if (filteredOptions.isEmpty()) {
                    Text(
                        if (state.options.isEmpty()) {
                            citizenUiText(
                                "No registered areas are available. Leave this optional field blank and confirm your house pin.",
                                "Wala pang nakatalang lugar. Maaaring walang piliin; kumpirmahin ang pin ng bahay."
                            )
                        } else {
                            citizenUiText(
                                "No matching area in the current list. Clear the search to see all registered choices.",
                                "Walang katugmang lugar sa kasalukuyang listahan. Burahin ang paghahanap upang makita ang lahat ng pagpipilian."
                            )
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier
                            .padding(12.dp)
                            .testTag("resident-area-empty-result")
                    )
                    // Clearing is offered only when there is search text, since a blank query
                    // cannot be what hides the options.
                    if (query.isNotBlank()) {
                        TextButton(
                            onClick = { query = "" },
                            modifier = Modifier.testTag("resident-area-clear-search")
                        ) {
                            Text(
                                citizenUiText(
                                    "Clear search",
                                    "Burahin ang paghahanap"
                                )
                            )
                        }
                    }
                }

                // The "none" item is always rendered, even when nothing matches, and sends an
                // empty string so the caller can clear the choice.
                DropdownMenuItem(
                    text = {
                        Text(
                            citizenUiText(
                                "No subdivision / purok",
                                "Walang subdivision / purok"
                            ),
                            fontWeight = FontWeight.Medium
                        )
                    },
                    onClick = { onSelected(""); expanded = false },
                    modifier = Modifier.testTag("resident-area-none")
                )
                // Each click is passed through residentAreaSelection with the current barangay;
                // when that returns null onSelected is not called, yet the menu still closes. The
                // test tag includes the option text, so every option gets its own tag.
                filteredOptions.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option) },
                        onClick = {
                            residentAreaSelection(state, state.barangay, option)
                                ?.let(onSelected)
                            expanded = false
                        },
                        modifier = Modifier.testTag("resident-area-option:$option")
                    )
                }
            }
        }

        // These notes exclude one another and are checked in order: loading first, then a failed
        // load, then a barangay whose list is empty. On failure the previous options are still
        // offered in the menu.
        if (loading) {
            Text(
                citizenUiText(
                    "Reloading registered areas...",
                    "Nilo-load muli ang mga nakatalang lugar..."
                ),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("resident-area-loading")
            )
        } else if (state.status == ResidentAreaLoadStatus.FAILED) {
            Text(
                citizenUiText(
                    "The list could not be refreshed. Your entered details are kept; any choices shown are from the last loaded list. Try again.",
                    "Hindi ma-refresh ang listahan. Nananatili ang iyong inilagay; ang mga nakikitang pagpipilian ay mula sa huling na-load na listahan. Subukan muli."
                ),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("resident-area-load-error")
            )
        } else if (state.barangay.isNotBlank() && state.options.isEmpty()) {
            Text(
                citizenUiText(
                    "No registered areas are available. Leave this optional field blank and confirm your house pin.",
                    "Wala pang nakatalang lugar. Maaaring walang piliin; kumpirmahin ang pin ng bahay."
                ),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("resident-area-empty-list")
            )
        }

        // Checked apart from the status notes above, so it can appear together with a failure note
        // when the last loaded list is non-empty but residentAreaHasNamedChoices reports no named
        // choices.
        if (
            state.barangay.isNotBlank() &&
            state.options.isNotEmpty() &&
            !residentAreaHasNamedChoices(state.options)
        ) {
            Text(
                citizenUiText(
                    "This barangay currently lists general area choices only. If your subdivision is missing, choose Other / Not Listed and enter your block/lot and street below for staff review.",
                    "Pangkalahatang lugar pa lamang ang nasa listahan ng barangay na ito. Kung wala ang iyong subdivision, piliin ang Other / Not Listed at ilagay sa ibaba ang block/lot at kalye upang masuri ng kawani."
                ),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("resident-area-general-only")
            )
        }
        // Uses the same residentAreaSelection check as a menu click: a non-blank saved value that
        // it rejects for the current list is kept on the button but flagged here. The check is
        // skipped while loading.
        if (!loading && selected.isNotBlank() &&
            residentAreaSelection(state, state.barangay, selected) == null
        ) {
            Text(
                citizenUiText(
                    "Your saved area is kept above, but it is not in this barangay's current list. Choose a registered area before continuing.",
                    "Nananatili sa itaas ang iyong na-save na lugar, ngunit wala ito sa kasalukuyang listahan ng barangay. Pumili ng nakatalang lugar bago magpatuloy."
                ),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("resident-area-unlisted-saved")
            )
        }

        // Reload is offered only once a barangay is set; it closes the menu before calling
        // onReload and is disabled while a load is already running.
        if (barangayReady) {
            TextButton(
                onClick = { expanded = false; onReload() },
                enabled = !loading,
                modifier = Modifier.testTag("resident-area-reload")
            ) {
                Text(citizenUiText("Reload", "I-refresh"))
            }
        }
    }
}
