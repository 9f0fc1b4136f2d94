package com.telberel.mydasma

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Groups the title, message, action label, accent and icon shown together.
 */
internal data class ResidentRequestGatePresentation(
    val title: String,
    val message: String,
    val actionLabel: String,
    val accent: CitizenAccent,
    val icon: ImageVector,
)
