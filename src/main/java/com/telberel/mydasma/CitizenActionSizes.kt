/*
 * Action control dimensions; a 999.dp corner radius rounds the ends fully at these heights.
 */
package com.telberel.mydasma

import androidx.compose.ui.unit.dp

object CitizenActionSizes {
    val CompactHeight = 40.dp
    val TouchHeight = CitizenDesignTokens.MinimumTouchTarget
    val CornerRadius = 999.dp
    val HorizontalPadding = 12.dp
    val IconSize = 16.dp
    val IconGap = 6.dp
}
