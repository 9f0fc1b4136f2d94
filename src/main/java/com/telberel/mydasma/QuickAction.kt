package com.telberel.mydasma

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so only this file can create these actions.
 */
private data class QuickAction(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val accent: CitizenAccent,
    val onClick: () -> Unit
)
