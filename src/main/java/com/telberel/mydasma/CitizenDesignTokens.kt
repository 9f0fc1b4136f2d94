/*
 * Shared Compose sizes, shapes and paddings for the citizen UI. Button and prominent-control
 * heights both resolve to the 48 dp touch target, and every shape here uses a 12 dp corner radius.
 */
package com.telberel.mydasma

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

internal object CitizenDesignTokens {
    val MinimumTouchTarget = 48.dp
    val ButtonVisualHeight = MinimumTouchTarget
    val ProminentControlHeight = ButtonVisualHeight
    val ButtonCornerRadius = 12.dp
    val ButtonShape = RoundedCornerShape(ButtonCornerRadius)
    val fieldShape = RoundedCornerShape(12.dp)
    val cardShape = RoundedCornerShape(12.dp)
    val HeroShape = RoundedCornerShape(12.dp)
    val DialogShape = RoundedCornerShape(12.dp)
    val ButtonContentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
    val ButtonIconSize = 18.dp
    val ButtonIconGap = 6.dp
    val ActionGroupGap = 8.dp
    val ActionMinimumWidth = 156.dp
}
