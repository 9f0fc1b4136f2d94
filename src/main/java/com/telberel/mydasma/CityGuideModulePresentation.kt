/*
 * Display bundle for one city guide module: key, label, vector icon and color, compared by value.
 */
package com.telberel.mydasma

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class CityGuideModulePresentation(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val color: Color
)
