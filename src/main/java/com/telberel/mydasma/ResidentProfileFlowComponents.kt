/*
 * Shows a full-width card in the error-container colour with a bilingual heading and one bullet
 * line per blocking issue. Each raw issue string is mapped through residentIssueLabel before
 * display. An empty list renders nothing at all.
 */
package com.telberel.mydasma

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ResidentMissingFields(issues: List<String>) {
    // Returning before the Card means a step with no issues leaves no empty error box on screen.
    if (issues.isEmpty()) return
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                citizenUiText("Complete these to continue", "Kumpletuhin ang mga ito para magpatuloy"),
                fontWeight = FontWeight.SemiBold
            )
            // Bullets keep the order of the incoming list, so the order of the policy checks
            // decides the on-screen order.
            issues.forEach { issue ->
                Text(
                    text = "• " + residentIssueLabel(issue),
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
