package com.telberel.mydasma

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The theme colour for an accent role. The brand schemes have no success, warning or info roles,
 * so those borrow the scheme's own colours and follow the chosen brand theme.
 */
@Composable
internal fun citizenAccentColor(accent: CitizenAccent): Color = when (accent) {
    CitizenAccent.PRIMARY, CitizenAccent.SUCCESS -> MaterialTheme.colorScheme.primary
    CitizenAccent.SECONDARY, CitizenAccent.WARNING, CitizenAccent.ATTENTION -> MaterialTheme.colorScheme.secondary
    CitizenAccent.TERTIARY, CitizenAccent.INFO -> MaterialTheme.colorScheme.tertiary
    CitizenAccent.ERROR -> MaterialTheme.colorScheme.error
}
