package com.veldario.vpn.ui.design

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

/**
 * Text button in five treatments (Primary / Tonal / Outline / Ghost / Danger).
 *
 * Colors come from the active [Hx] palette; the loading swap follows the
 * motion policy from [Hx].
 *
 * [leadingIcon] renders a glyph before the label inside the content row.
 *
 * @param testTag stable QA handle; [contentDescription] overrides the spoken
 *   name when the visible label is an abbreviation or symbol.
 */
@Composable
fun HxButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: HxButtonStyle = HxButtonStyle.Primary,
    size: HxButtonSize = HxButtonSize.Large,
    leadingIcon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    testTag: String? = null,
    contentDescription: String? = null,
) {
    val colors = Hx.colors
    // One interaction source feeds both the press scale and the ripple, so both react to the same
    // touches.
    val interaction = remember { MutableInteractionSource() }
    // Small buttons take the chip shape; other sizes use the control shape.
    val shape = if (size == HxButtonSize.Small) HxShapes.chip else HxShapes.control

    // Each style branch must assign both values; a new style needs its own branch here.
    val content: Color
    val container: Modifier
    when (style) {
        HxButtonStyle.Primary -> {
            content = colors.onIce
            container = Modifier
                // Accent glow only while the button is enabled.
                .then(if (enabled) Modifier.hxGlow(shape, colors.accent.copy(alpha = 0.45f)) else Modifier)
                .background(HxGradients.ice(colors), shape)
        }

        HxButtonStyle.Tonal -> {
            content = colors.accentText
            container = Modifier
                .background(colors.accentSoft, shape)
                .border(HxSize.hairline, colors.hairlineStrong, shape)
        }

        HxButtonStyle.Outline -> {
            content = colors.textStrong
            container = Modifier.border(HxSize.hairline, colors.hairlineStrong, shape)
        }

        HxButtonStyle.Ghost -> {
            content = colors.accentText
            container = Modifier // no fill — just the pressable, text-colored label
        }

        HxButtonStyle.Danger -> {
            content = colors.alert
            container = Modifier
                .background(colors.alertSoft, shape)
                .border(HxSize.hairline, colors.alert.copy(alpha = 0.32f), shape)
        }
    }

    // Read here in composition so the non-composable transitionSpec lambda can use it.
    val motion = Hx.motion
    // Modifier order matters here. Alpha comes before the container, so the fill dims along with
    // the label. Clip comes before clickable, which keeps the ripple inside the shape. Padding
    // comes last, so it insets only the content, not the fill or the touch area.
    Box(
        modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .minimumInteractiveComponentSize() // ≥48dp regardless of visual height
            .hxPressScale(interaction)
            .alpha(if (enabled) 1.0f else 0.45f) // dimmed when disabled
            .defaultMinSize(minHeight = size.height)
            .then(container)
            .clip(shape)
            .clickable(
                interactionSource = interaction,
                indication = ripple(color = content),
                enabled = enabled && !loading,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics {
                // When null, the visible label stays the spoken name.
                if (contentDescription != null) this.contentDescription = contentDescription
            }
            .padding(paddingFor(size)),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the label yields to a spinner in the button's ink;
        // the swap uses the motion policy's status transition.
        AnimatedContent(
            targetState = loading,
            transitionSpec = { VeldarioMotion.statusSwap(motion) },
            label = "hxButtonLoading",
        ) { showSpinner ->
            if (showSpinner) {
                // Sized like the leading icon, so the swap keeps roughly the same content height.
                CircularProgressIndicator(
                    modifier = Modifier.size(HxSize.iconMedium),
                    color = content,
                    strokeWidth = HxSpace.xxs,
                )
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    if (leadingIcon != null) {
                        Icon(
                            imageVector = leadingIcon,
                            contentDescription = null, // decorative; the label names the button
                            modifier = Modifier.size(HxSize.iconMedium),
                            tint = content,
                        )
                        // Fixed gap between the icon and the label.
                        Box(Modifier.width(HxSpace.sm))
                    }
                    // Long labels wrap to two lines and then ellipsize. The min height lets the
                    // button grow taller rather than clip.
                    Text(
                        text = text,
                        style = Hx.type.label,
                        color = content,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Standalone icon button sized to [HxSize.touch].
 * Optional [filled] surfaces it as a tonal circle;
 * [testTag] is the QA handle; the ripple is clipped to the circle.
 */
@Composable
fun HxIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Hx.colors.text,
    enabled: Boolean = true,
    filled: Boolean = false,
    testTag: String? = null,
) {
    val colors = Hx.colors
    val interaction = remember { MutableInteractionSource() }
    // Clipping to the pill before the background and clickable keeps both the fill and the ripple
    // circular. Alpha comes last, so only the icon dims; the filled circle keeps full opacity.
    Box(
        modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .size(HxSize.touch) // touch-target size
            .hxPressScale(interaction, pressedScale = 0.92f) // physical press feedback
            .clip(HxShapes.pill)
            .then(if (filled) Modifier.background(colors.surface2, HxShapes.pill) else Modifier)
            .clickable(
                interactionSource = interaction,
                // Unbounded ripple with half the touch target as radius; the pill clip contains it.
                indication = ripple(
                    bounded = false,
                    radius = HxSize.touch / 2,
                    color = colors.accent,
                ),
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { this.contentDescription = contentDescription }
            .alpha(if (enabled) 1.0f else 0.45f),
        contentAlignment = Alignment.Center,
    ) {
        // Uses HxSize.icon rather than the button's iconMedium, inside a fixed HxSize.touch box.
        Icon(
            imageVector = icon,
            contentDescription = null, // container owns the semantics
            modifier = Modifier.size(HxSize.icon),
            tint = tint,
        )
    }
}

/**
 * Content padding for each button size.
 */
private fun paddingFor(size: HxButtonSize): PaddingValues = when (size) {
    // Padding shrinks step by step from Large to Small; the min height still comes from the size's
    // height.
    HxButtonSize.Large -> PaddingValues(horizontal = HxSpace.xxl, vertical = HxSpace.md)
    HxButtonSize.Medium -> PaddingValues(horizontal = HxSpace.xl, vertical = HxSpace.sm)
    HxButtonSize.Small -> PaddingValues(horizontal = HxSpace.md, vertical = HxSpace.xs)
}
