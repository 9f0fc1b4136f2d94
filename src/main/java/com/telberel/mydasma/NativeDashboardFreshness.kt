/*
 * Renders a card that says how current the dashboard data is: whether it comes from a saved copy
 * or from the server, when it last synced, how many loaded requests carry a workflow signal, and
 * whether an update check is running. All of this comes from the parameters and the dashboard. The
 * caller owns the timestamp and the saved and checking flags, and nothing here reads or changes
 * other state. A 12dp spacer follows the card and separates it from the content below.
 */
package com.telberel.mydasma

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun NativeDashboardFreshness(
    dashboard: Dashboard,
    lastSyncMillis: Long,
    isSaved: Boolean,
    isChecking: Boolean
) {
    // Zero or negative millis count as never synced, so the card shows the unavailable message
    // rather than a time derived from the epoch start.
    val lastSync = lastSyncMillis.takeIf { it > 0 }
    val formattedLastSync = lastSync?.let {
        // A formatter is built on each recomposition. It gives abbreviated month, day and 12-hour
        // time with an AM/PM marker, using the device locale and time zone.
        DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.getDefault())
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(it))
    }
    // A request counts once if either field is non-blank, even when both are. With 10 loaded
    // requests, 3 having a next action and 2 others having only a reply deadline, the count is 5.
    val loadedWorkflowSignals = dashboard.requests.count {
        it.workflow.nextAction.isNotBlank() || it.workflow.citizenReplyDueAt.isNotBlank()
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The heading depends only on isSaved; it does not depend on whether a sync time
            // exists.
            Text(
                if (isSaved) citizenUiText("Saved copy", "Na-save na kopya")
                else citizenUiText("Server information", "Impormasyon mula sa server"),
                style = MaterialTheme.typography.labelLarge
            )
            Text(
                if (formattedLastSync == null) {
                    citizenUiText(
                        "Last successful sync: unavailable.",
                        "Huling matagumpay na pag-sync: hindi available."
                    )
                } else {
                    citizenUiText(
                        "Last successful sync: $formattedLastSync.",
                        "Huling matagumpay na pag-sync: $formattedLastSync."
                    )
                },
                style = MaterialTheme.typography.bodySmall
            )
            // Both numbers cover only requests in this dashboard, so the text points to My
            // Requests for the full history.
            Text(
                citizenUiText(
                    "$loadedWorkflowSignals of ${dashboard.requests.size} loaded requests show a next action or reply deadline. My Requests contains the full searchable history.",
                    "$loadedWorkflowSignals sa ${dashboard.requests.size} na-load na request ang may susunod na aksiyon o deadline ng sagot. Nasa My Requests ang buong mahahanap na kasaysayan."
                ),
                style = MaterialTheme.typography.bodySmall
            )
            // This line is added below the sync line and does not replace it, so the last good
            // sync time stays visible during a check.
            if (isChecking) {
                Text(
                    citizenUiText("Checking for updates…", "Sinusuri ang mga update…"),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
    // The spacer sits outside the Surface, so it adds space after the card and not inside its
    // padding.
    Spacer(Modifier.height(12.dp))
}
