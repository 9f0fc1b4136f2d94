package com.telberel.mydasma

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One home tile: its text, icon and accent, and what a tap does.
 */
internal data class QuickAction(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val accent: CitizenAccent,
    val onClick: () -> Unit
)
