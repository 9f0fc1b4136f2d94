/*
 * Renders a retry notice with an icon, a title and description, and a "Reintentar" button, picking
 * an inline row or a stacked column from the measured width and the font scale. The icon is a
 * refresh glyph while isLoading is true and a warning otherwise, and the button is disabled for
 * that same state. Test tags come from tagPrefix, so the title, description and button of each
 * instance can be found separately.
 */
package com.telberel.mydasma

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun NativeSyncRecoveryBody(
    title: String,
    description: String,
    isLoading: Boolean,
    iconColor: Color,
    tagPrefix: String,
    onRetry: () -> Unit,
) {
    // The padding sits before the constraints are read, so maxWidth excludes 28.dp; a 380.dp
    // parent gives 352.dp and falls back to the stacked layout.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
        val density = LocalDensity.current
        // Narrow widths or large font scales stack the retry button below the text
        val canFitInline = maxWidth >= 360.dp && density.fontScale < 1.3f
        // Both layouts share this lambda, so the tags, such as "sync-title" for prefix "sync",
        // stay the same whichever branch runs.
        val text: @Composable () -> Unit = {
            Text(title, modifier = Modifier.fillMaxWidth().testTag("$tagPrefix-title"), fontWeight = FontWeight.Medium)
            Text(description, modifier = Modifier.fillMaxWidth().testTag("$tagPrefix-description"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The caller passes the modifier, so the stacked branch can stretch the button while the
        // inline branch keeps its natural width.
        val button: @Composable (Modifier) -> Unit = { m ->
            CitizenOutlinedButton(onClick = onRetry, modifier = m.testTag("$tagPrefix-retry"), enabled = !isLoading) { Text("Reintentar") }
        }
        if (canFitInline) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Icon(imageVector = if (isLoading) Icons.Filled.Refresh else Icons.Filled.Warning, contentDescription = null, tint = iconColor, modifier = Modifier.size(23.dp))
                Spacer(Modifier.width(10.dp))
                // The weight gives the text whatever width the icon, spacers and button leave, so
                // long text wraps instead of pushing the button out.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { text() }
                Spacer(Modifier.width(8.dp))
                button(Modifier)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                // Top alignment keeps the icon level with the first line when the text wraps.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Icon(imageVector = if (isLoading) Icons.Filled.Refresh else Icons.Filled.Warning, contentDescription = null, tint = iconColor, modifier = Modifier.size(23.dp))
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { text() }
                }
                button(Modifier.fillMaxWidth())
            }
        }
    }
}
