/*
 * Compose building blocks for form actions: filled and outlined buttons, icon-and-text labels,
 * layouts that pick a column count, and pill-shaped actions. CitizenPrimaryButton and
 * CitizenOutlinedButton both delegate to CitizenStandardButton, which adds minimum-size
 * constraints, padding and a label text style. CitizenButtonText picks up that style from the
 * button. CitizenFormActionRow and CitizenAdaptiveActionGroup choose one to three columns from the
 * available width and the font scale. CitizenCompactLink is CitizenActionPill in its Link style.
 * Every label passes through citizenFormLabel and is clipped rather than ellipsized when it
 * overflows.
 */
package com.telberel.mydasma

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Shared implementation of the filled and outlined form buttons.
@Composable
private fun CitizenStandardButton(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    shape: Shape,
    colors: ButtonColors,
    outlined: Boolean,
    content: @Composable RowScope.() -> Unit,
) {
    // Only lower bounds are added here; the caller's modifier and the parent still decide how
    // large the button may grow.
    val finalModifier = modifier.sizeIn(
        minWidth = CitizenDesignTokens.MinimumTouchTarget,
        minHeight = CitizenDesignTokens.ButtonVisualHeight,
    )

    if (outlined) {
        // Only the outlined branch gets an explicit border. When disabled it uses outlineVariant
        // at 56% alpha, so the edge fades along with the content.
        val border = BorderStroke(
            width = 1.dp,
            color = if (enabled) MaterialTheme.colorScheme.outline
            else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.56f),
        )
        OutlinedButton(
            onClick = onClick,
            modifier = finalModifier,
            enabled = enabled,
            shape = shape,
            colors = colors,
            border = border,
            contentPadding = CitizenDesignTokens.ButtonContentPadding,
        ) {
            // Makes labelLarge at Medium weight the ambient style, so CitizenButtonText, which
            // sets no style, inherits it; a weight passed to that function still overrides it.
            ProvideTextStyle(MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Medium)) {
                content()
            }
        }
    } else {
        // Uses the same content padding and text style as the outlined branch, so filled and
        // outlined buttons placed side by side line up.
        Button(
            onClick = onClick,
            modifier = finalModifier,
            enabled = enabled,
            shape = shape,
            colors = colors,
            contentPadding = CitizenDesignTokens.ButtonContentPadding,
        ) {
            ProvideTextStyle(MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Medium)) {
                content()
            }
        }
    }
}

/**
 * The icon has a null content description, so accessibility services announce only the text.
 */
@Composable
fun CitizenButtonLabel(
    text: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    modifier: Modifier = Modifier,
) = Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    Icon(icon, null, modifier = Modifier.size(CitizenDesignTokens.ButtonIconSize))
    Spacer(Modifier.width(CitizenDesignTokens.ButtonIconGap))
    // weight(1f, fill = false) lets the text shrink into the width left after the icon and gap
    // without stretching when it is short, so a long label cannot push the icon out.
    CitizenButtonText(
        value = text,
        modifier = Modifier.weight(1f, fill = false),
    )
}

/**
 * With an unspecified color and a null weight, the text falls back to the ambient style and color
 * set by the enclosing button; overflowing text is cut off, not ellipsized.
 */
@Composable
fun CitizenButtonText(
    value: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    weight: FontWeight? = null,
) = Text(
    text = citizenFormLabel(value),
    modifier = modifier,
    color = color,
    fontWeight = weight,
    overflow = TextOverflow.Clip,
)

@Composable
fun CitizenFormActionRow(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) = BoxWithConstraints(modifier.fillMaxWidth()) {
    val fontScale = LocalDensity.current.fontScale
    // For example, a font scale of 1.3 gives one column at any width; at scale 1.0, a width of
    // 240dp gives one column and 320dp gives two. Items are not resized here, so each child's own
    // modifier sets its width.
    val columns = if (fontScale >= 1.3f || maxWidth < 260.dp) 1 else 2
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(CitizenDesignTokens.ActionGroupGap),
        verticalArrangement = Arrangement.spacedBy(CitizenDesignTokens.ActionGroupGap),
        maxItemsInEachRow = columns,
    ) {
        content()
    }
}

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun CitizenAdaptiveActionGroup(
    actions: List<@Composable (Modifier) -> Unit>,
    modifier: Modifier = Modifier,
    minWidth: Dp = CitizenDesignTokens.ActionMinimumWidth,
) {
    // An empty list returns before any layout, so the group takes no space.
    if (actions.isEmpty()) return
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val fontScale = LocalDensity.current.fontScale
        val gap = CitizenDesignTokens.ActionGroupGap
        // The minimum width grows with the font scale but never shrinks: a scale of 0.85 keeps
        // minWidth, while 1.2 makes it 1.2 times minWidth.
        val scaledMinWidth = minWidth * fontScale.coerceAtLeast(1f)
        // A column count needs enough actions and room for that many minimum-width items plus the
        // gaps between them. For example, with minWidth 100dp and a gap of 8dp, two columns need
        // 208dp and three need 316dp.
        val twoColumns = actions.size >= 2 && maxWidth >= scaledMinWidth * 2 + gap
        val threeColumns = actions.size >= 3 && maxWidth >= scaledMinWidth * 3 + gap * 2
        // A font scale of at least 1.6 forces a single column even when the width would allow
        // more; otherwise three columns win over two.
        val columns = when {
            fontScale >= 1.6f -> 1
            threeColumns -> 3
            twoColumns -> 2
            else -> 1
        }
        // The gaps and an extra 1dp are subtracted, so the items plus gaps sum to slightly less
        // than maxWidth. For example, 320dp, an 8dp gap and 2 columns give (320 - 8 - 1) / 2 =
        // 155.5dp each.
        val itemWidth = (maxWidth - gap * (columns - 1) - 1.dp) / columns
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalArrangement = Arrangement.spacedBy(gap),
            maxItemsInEachRow = columns,
        ) {
            actions.forEachIndexed { index, action ->
                val orphan = columns == 2 && actions.size % 2 == 1 && index == actions.lastIndex
                val columnModifier = if (columns == 1 || orphan) Modifier.fillMaxWidth()
                else Modifier.width(itemWidth)
                // fillMaxRowHeight stretches each box to the tallest item in its row, and
                // fillMaxSize makes the action fill that box, so buttons in a row have equal
                // height; this scope function is why the experimental layout opt-in is needed.
                Box(modifier = columnModifier.fillMaxRowHeight()) {
                    action(Modifier.fillMaxSize())
                }
            }
        }
    }
}

/**
 * Filled variant: passes outlined = false, so no border is drawn and the filled button colors are
 * the default.
 */
@Composable
fun CitizenPrimaryButton(
    onClick: () -> Unit, modifier: Modifier = Modifier,
    enabled: Boolean = true, shape: Shape = CitizenDesignTokens.ButtonShape,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    content: @Composable RowScope.() -> Unit,
) = CitizenStandardButton(onClick, modifier, enabled, shape, colors, false, content)

/**
 * Outlined variant: passes outlined = true, which adds the enabled-dependent border and defaults
 * to the outlined colors.
 */
@Composable
fun CitizenOutlinedButton(
    onClick: () -> Unit, modifier: Modifier = Modifier,
    enabled: Boolean = true, shape: Shape = CitizenDesignTokens.ButtonShape,
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(),
    content: @Composable RowScope.() -> Unit,
) = CitizenStandardButton(onClick, modifier, enabled, shape, colors, true, content)

/**
 * The outer Box is the clickable area, at least TouchHeight tall; the inner Surface draws the
 * visible pill, at least CompactHeight tall, so the touch target can be taller than what is drawn.
 */
@Composable
fun CitizenActionPill(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    color: Color = MaterialTheme.colorScheme.primary,
    style: CitizenActionPillStyle = CitizenActionPillStyle.Tonal,
    enabled: Boolean = true,
) {
    val shape = RoundedCornerShape(CitizenActionSizes.CornerRadius)
    // Tonal tints the container with color at 14% alpha, Outlined uses the theme surface, and Link
    // has no fill.
    val container = when (style) {
        CitizenActionPillStyle.Tonal -> color.copy(alpha = 0.14f)
        CitizenActionPillStyle.Outlined -> MaterialTheme.colorScheme.surface
        CitizenActionPillStyle.Link -> Color.Transparent
    }
    // Tonal and Outlined share a border at 32% alpha; the transparent Link value is never drawn,
    // because the Surface below gets a null border for Link.
    val border = when (style) {
        CitizenActionPillStyle.Tonal -> color.copy(alpha = 0.32f)
        CitizenActionPillStyle.Outlined -> color.copy(alpha = 0.32f)
        CitizenActionPillStyle.Link -> Color.Transparent
    }
    Surface(color = Color.Transparent) {
        Box(
            modifier = modifier
                .heightIn(min = CitizenActionSizes.TouchHeight)
                .clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Surface(
                modifier = Modifier.heightIn(min = CitizenActionSizes.CompactHeight),
                shape = shape,
                color = container,
                contentColor = if (enabled) color else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                border = if (style == CitizenActionPillStyle.Link) null else BorderStroke(1.dp, border),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = CitizenActionSizes.HorizontalPadding),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spacer is drawn only together with the icon, so a pill without an icon
                    // has no leading gap.
                    if (icon != null) {
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            modifier = Modifier.size(CitizenActionSizes.IconSize),
                        )
                        Spacer(Modifier.width(CitizenActionSizes.IconGap))
                    }
                    // The same weight(1f, fill = false) arrangement as the button label keeps the
                    // icon visible and clips long text.
                    Text(
                        text = citizenFormLabel(label),
                        modifier = Modifier.weight(1f, fill = false),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Clip,
                    )
                }
            }
        }
    }
}

/**
 * Always uses the borderless Link style with an icon, by default the open-in-new arrow, and is
 * always enabled, since no enabled value is passed on.
 */
@Composable
fun CitizenCompactLink(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    icon: ImageVector = Icons.AutoMirrored.Filled.OpenInNew,
) = CitizenActionPill(
    label = label,
    onClick = onClick,
    modifier = modifier,
    icon = icon,
    color = color,
    style = CitizenActionPillStyle.Link,
)
