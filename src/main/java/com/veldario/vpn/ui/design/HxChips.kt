package com.veldario.vpn.ui.design

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.ui.copy.currentLanguage

/*
 * Shared atoms — capsule chip, status pill + dot, badge dot, tag and the
 * clickable pill modifier.
 */

/**
 * The capsule CHIP. minimumInteractiveComponentSize keeps the touch target
 * large around the smaller visual; selected uses the accent SOFT fill +
 * readable accentText ink, never a full-saturation accent block.
 */
@Composable
fun HxChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    enabled: Boolean = true,
    testTag: String? = null,
) {
    val c = Hx.colors
    val motion = Hx.motion
    // One interaction source feeds both the press scale and the selectable, so the ripple and the
    // shrink react to the same press.
    val interaction = remember { MutableInteractionSource() }
    val fill by animateColorAsState(
        targetValue = if (selected) c.accentSoft else c.surface1,
        animationSpec = motion.spec(VeldarioMotion.short()),
        label = "hxChipFill",
    )
    // Ink switches at once while the fill animates, so the label stays on one of its two defined
    // colors.
    val ink = if (selected) c.accentText else c.text
    // Semi-transparent accent edge on selection, plain hairline when idle.
    val border = if (selected) c.accent.copy(alpha = 0.55f) else c.hairline
    // Modifier order matters. The touch-target minimum is applied before clip and background, so
    // the hit area can be larger than the visible capsule. Clip comes before selectable so the
    // ripple stays inside the chip shape, and padding comes last so it sits inside the fill.
    Row(
        modifier = modifier
            .let { if (testTag != null) it.testTag(testTag) else it }
            .minimumInteractiveComponentSize()
            .hxPressScale(interaction, 0.95f)
            .defaultMinSize(minHeight = HxSize.buttonSmall)
            .clip(HxShapes.chip)
            .background(fill, HxShapes.chip)
            .border(HxSize.hairline, border, HxShapes.chip)
            .selectable(
                selected = selected,
                enabled = enabled,
                onClick = onClick,
                role = Role.Tab,
                interactionSource = interaction,
                // Accent ripple on the same interaction that drives the press scale.
                indication = ripple(color = c.accent),
            )
            .hxSelectedState(selected, currentLanguage, true)
            .padding(horizontal = HxSpace.md, vertical = HxSpace.xs),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingIcon != null) {
            // A null content description keeps the icon silent; the label text already gives the
            // chip its spoken name.
            Icon(leadingIcon, null, Modifier.size(HxSize.iconSmall), tint = ink)
        }
        Text(
            label,
            style = Hx.type.label,
            color = ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * STATUS PILL — a dot (or icon) + label capsule. [announce] tags the pill as
 * a polite live region so a later change of its content is spoken by
 * TalkBack when the pill is on screen.
 */
@Composable
fun HxStatusPill(
    text: String,
    tone: HxTone,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    pulsing: Boolean = false,
    announce: Boolean = false,
    testTag: String? = null,
) {
    val c = Hx.colors
    // The same tone ink colors the icon or dot, the label and the 30% alpha border.
    val ink = c.tone(tone)
    Row(
        modifier = modifier
            .let { if (testTag != null) it.testTag(testTag) else it }
            .clip(HxShapes.pill)
            .background(c.toneSoft(tone), HxShapes.pill)
            // Semi-transparent tone edge on the soft tone fill.
            .border(HxSize.hairline, ink.copy(alpha = 0.30f), HxShapes.pill)
            .padding(horizontal = HxSpace.md, vertical = HxSpace.xs)
            .then(
                if (announce) Modifier.semantics {
                    liveRegion = LiveRegionMode.Polite
                } else Modifier,
            ),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(HxSize.iconSmall), tint = ink)
        } else {
            // The dot only appears when no icon is given, so pulsing has no effect on a pill with
            // an icon.
            HxStatusDot(tone, pulsing = pulsing)
        }
        Text(
            text,
            style = Hx.type.label,
            color = ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A small status dot; pulses (opacity breath) only while [pulsing]. */
@Composable
fun HxStatusDot(
    tone: HxTone,
    modifier: Modifier = Modifier,
    pulsing: Boolean = false,
) {
    val c = Hx.colors
    val ink = c.tone(tone)
    // The breath runs only while the shared loop permit allows it; otherwise
    // the dot stays at full opacity.
    val alpha = if (rememberLoopPermit(pulsing)) {
        // The breath runs from 1 to 0.35 over 1400 ms and reverses, giving a 2800 ms round trip.
        // When the permit turns off and on again, the transition leaves and re-enters composition,
        // so it restarts at full opacity.
        rememberInfiniteTransition(label = "hxDotPulse").animateFloat(
            initialValue = 1f,
            targetValue = 0.35f,
            animationSpec = infiniteRepeatable(
                tween(1400, easing = VeldarioMotion.breathEasing),
                RepeatMode.Reverse,
            ),
            label = "hxDotAlpha",
        )
    } else null
    // Alpha is read inside the graphicsLayer block, so each animation frame updates only the layer
    // and the dot does not recompose.
    Box(
        modifier
            .size(HxSize.dot)
            .graphicsLayer { this.alpha = alpha?.value ?: 1f }
            .drawBehind { drawCircle(color = ink) },
    )
}

/**
 * A small solid alert dot with a background-colored halo ring so it stands
 * apart from whatever sits behind it.
 */
@Composable
fun HxBadgeDot(modifier: Modifier = Modifier) {
    val c = Hx.colors
    // The halo radius is half the smaller side plus 2 px, so an 8 px dot gets a 6 px ring.
    // drawBehind does not clip, so the ring spills 2 px past the box bounds.
    Box(
        modifier
            .size(HxSize.dot)
            .drawBehind {
                // Halo ring in the background color first, then the dot.
                drawCircle(
                    color = c.bg,
                    radius = size.minDimension / 2f + 2f,
                )
                // Drawn second so the dot sits on top of the halo.
                drawCircle(color = c.alert)
            },
    )
}

/**
 * Press affordance for a pill: scales on press, clips to the pill shape and
 * gains a button role plus an optional click label so TalkBack says what the
 * tap opens.
 */
@Composable
fun Modifier.hxClickablePill(
    onClick: () -> Unit,
    onClickLabel: String? = null,
): Modifier {
    val interaction = remember { MutableInteractionSource() }
    // The scale is applied first so it also shrinks the clipped ripple. The shared interaction
    // source keeps the scale and the ripple in step.
    return hxPressScale(interaction)
        .clip(HxShapes.pill)
        .clickable(
            interactionSource = interaction,
            // Accent ripple on the same interaction that drives the scale.
            indication = ripple(color = Hx.colors.accent),
            role = Role.Button,
            onClickLabel = onClickLabel,
            onClick = onClick,
        )
}

/**
 * A small metadata TAG: neutral by default, tinted by [tone], or a gold
 * signature tag when [gold] is set.
 */
@Composable
fun HxTag(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    tone: HxTone? = null,
    gold: Boolean = false,
) {
    val c = Hx.colors
    // Gold wins over tone when both are set; the fill below follows the same precedence.
    val ink = when {
        gold -> c.gold
        tone != null -> c.tone(tone)
        else -> c.textMuted
    }
    // Gold and tone tags rest on their soft fills; neutral tags on surface2.
    val fill = when {
        gold -> c.goldSoft
        tone != null -> c.toneSoft(tone)
        else -> c.surface2
    }
    Row(
        modifier = modifier
            .clip(HxShapes.chip)
            .background(fill, HxShapes.chip)
            .padding(horizontal = HxSpace.sm, vertical = HxSpace.xxs),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(HxSize.iconSmall), tint = ink)
        }
        // Single-line caption label.
        Text(
            text,
            style = Hx.type.caption,
            color = ink,
            maxLines = 1,
        )
    }
}
