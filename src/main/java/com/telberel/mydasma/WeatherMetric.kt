package com.telberel.mydasma

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * value is a String, so formatting happens before construction.
 */
internal data class WeatherMetric(
    val label: String,
    val value: String,
    val icon: ImageVector,
)
