/*
 * Draws a row of custom toggle controls (a switch, a toggle row, a radio row and a segmented
 * picker) that follow the shared Hx colors, shapes, spacing and motion policy. HxSwitchVisual only
 * draws: it has no click handling, and HxToggleRow wraps it so that the whole row receives the
 * tap. Each interactive row has the same structure: an optional test tag, clipping to a shape, a
 * toggleable or selectable modifier with a semantic Role, a localized state description, and then
 * inner padding. Each tap first plays a haptic cue from rememberHxHaptics and then calls the
 * caller's callback, which owns the checked or selected state.
 */
package com.veldario.vpn.ui.design

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.veldario.vpn.ui.copy.getCurrentLanguage

/** Mini-switch: a 52x32 pill whose knob slides with the active motion policy. */
@Composable
public fun HxSwitchVisual(
    checked: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = Hx.colors
    // Every animation spec here passes through policy.spec, so the motion policy can change or
    // shorten all three animations.
    val policy = Hx.motion
    val switchWidth = 52.dp
    val switchHeight = 32.dp
    val knob = 24.dp
    // Travel is the track's inner width minus the knob width. For example, with xs at 4.dp it is
    // 52 − 24 − 8 = 20.dp, which puts the knob flush with the inner right edge when checked.
    val travel = switchWidth - knob - HxSpace.xs * 2
    // The knob position uses the spatial spec, while both color changes below use the short spec,
    // so movement and color can finish at different times.
    val knobOffset by animateDpAsState(
        targetValue = if (checked) travel else HxSpace.none,
        animationSpec = policy.spec(VeldarioMotion.spatial()),
        label = "hxSwitchThumb",
    )
    val track by animateColorAsState(
        targetValue = if (checked) c.accent else c.bgDeep,
        animationSpec = policy.spec(VeldarioMotion.short()),
        label = "hxSwitchTrack",
    )
    val knobFill by animateColorAsState(
        targetValue = if (checked) c.onIce else c.textMuted,
        animationSpec = policy.spec(VeldarioMotion.short()),
        label = "hxSwitchThumbColor",
    )
    // The padding comes last, so it insets the knob inside the painted track and border.
    // CenterStart alignment means an offset of zero rests the knob at the left inner edge.
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.45f)
            .size(width = switchWidth, height = switchHeight)
            .clip(HxShapes.pill)
            .background(track, HxShapes.pill)
            .border(
                HxSize.hairline,
                color = if (checked) c.accent else c.hairlineStrong,
                shape = HxShapes.pill,
            )
            .padding(HxSpace.xs),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The knob is only offset horizontally, so its vertical centering comes from
        // contentAlignment and not from the offset.
        Box(
            modifier = Modifier
                .offset(x = knobOffset)
                .size(knob)
                .background(knobFill, HxShapes.pill),
        )
    }
}

/** A label + subtitle row with a trailing switch; the whole row is the toggle target. */
@Composable
public fun HxToggleRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leadingIcon: ImageVector? = null,
    enabled: Boolean = true,
    testTag: String? = null,
) {
    val c = Hx.colors
    val haptics = rememberHxHaptics()
    // The toggleable modifier sits after clip, so the press indication follows the control shape.
    // The alpha and padding come after the semantics, so the dimming and inset apply to the
    // content drawn inside the tap area.
    Row(
        modifier = modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .fillMaxWidth()
            .defaultMinSize(minHeight = if (subtitle != null) HxSize.rowTall else HxSize.row)
            .clip(HxShapes.control)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = remember(haptics, onCheckedChange) {
                    { next ->
                        if (next) haptics.toggleOn() else haptics.toggleOff()
                        // The haptic cue plays before the callback, choosing on or off from the
                        // requested value. The lambda is remembered on haptics and
                        // onCheckedChange, so it is rebuilt only when one of those changes.
                        onCheckedChange(next)
                    }
                },
            )
            .hxSwitchState(checked, getCurrentLanguage())
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingIcon != null) {
            HxIconWell(leadingIcon)
        }
        // The text column takes all the leftover width, which pushes the switch to the trailing
        // edge. A long title wraps to two lines and is then cut with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = Hx.type.title,
                color = c.textStrong,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = Hx.type.bodySmall,
                    color = c.textMuted,
                )
            }
        }
        // The switch gets the same checked and enabled values as the row but has no input of its
        // own. It only mirrors the row's toggleable state.
        HxSwitchVisual(checked = checked, enabled = enabled)
    }
}

/** A selectable radio row; the selection shows as a soft accent fill and a filled radio dot. */
@Composable
public fun HxRadioRow(
    title: String,
    selected: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    testTag: String? = null,
) {
    val c = Hx.colors
    val haptics = rememberHxHaptics()
    // The background is drawn after selectable and the state semantics, clipped to the control
    // shape. An unselected row gets a fully transparent fill, so the parent surface shows through.
    Row(
        modifier = modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .fillMaxWidth()
            .defaultMinSize(minHeight = if (subtitle != null) HxSize.rowTall else HxSize.row)
            .clip(HxShapes.control)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = remember(haptics, onSelect) {
                    {
                        // The tick plays on every tap, and onSelect is called even when the row is
                        // already selected. The caller decides whether a repeat selection matters.
                        haptics.segmentTick()
                        onSelect()
                    }
                },
            )
            .hxSelectedState(selected, getCurrentLanguage())
            .background(
                if (selected) c.accentSoft else c.surface1.copy(alpha = 0f),
                HxShapes.control,
            )
            .padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading slot is any composable and is laid out before the text column, at its own
        // size.
        if (leading != null) leading()
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = Hx.type.title,
                color = if (selected) c.accentText else c.textStrong,
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = Hx.type.bodySmall,
                    color = c.textMuted,
                )
            }
        }
        // The radio ring is 22.dp with a 2.dp border. When selected, a centered 12.dp accent dot
        // is drawn inside it.
        Box(
            modifier = Modifier
                .size(22.dp)
                .border(
                    width = 2.dp,
                    color = if (selected) c.accent else c.hairlineStrong,
                    shape = HxShapes.pill,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .background(c.accent, HxShapes.pill),
                )
            }
        }
    }
}

/**
 * A short segmented control — select one of a few peer options. Always fills the available width:
 * the options share the row EQUALLY (`Modifier.weight(1f)` per segment), so the control spans the
 * full bounds of the box it is placed in.
 */
@Composable
public fun <T> HxSegmented(
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    icon: ((T) -> ImageVector)? = null,
    testTag: String? = null,
    optionTestTag: ((T) -> String)? = null,
) {
    val c = Hx.colors
    // Each segment is a radio option: it fires on tap and carries a selected-state semantic.
    val haptics = rememberHxHaptics()
    // The language is read once for the whole control and shared by the selected-state semantics
    // of every segment.
    val language = getCurrentLanguage()
    // The selectableGroup modifier groups the segments for accessibility as one set of radio
    // options. The xs padding and spacing keep the segment fills inside the outer border.
    Row(
        modifier = modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .fillMaxWidth()
            .clip(HxShapes.control)
            .background(c.bgDeep, HxShapes.control)
            .border(HxSize.hairline, c.hairline, HxShapes.control)
            .padding(HxSpace.xs)
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection is decided by == equality. If no option equals selected, none is highlighted.
        // If several options are equal to it, all of them show as selected.
        options.forEach { option ->
            val isSelected = option == selected
            val fill by animateColorAsState(
                targetValue = if (isSelected) c.surface3 else c.bgDeep,
                animationSpec = Hx.motion.spec(VeldarioMotion.short()),
                label = "hxSegment",
            )
            // Each segment has weight 1f, so three options each take a third of the inner width
            // after the xs gaps. The height is buttonMedium minus sm, which fits inside the padded
            // row.
            Row(
                modifier = (if (optionTestTag != null) Modifier.testTag(optionTestTag(option)) else Modifier)
                    .weight(1f)
                    .height(HxSize.buttonMedium - HxSpace.sm)
                    .clip(HxShapes.chip)
                    .background(fill, HxShapes.chip)
                    .selectable(
                        selected = isSelected,
                        role = Role.RadioButton,
                        onClick = remember(isSelected, haptics, onSelect, option) {
                            {
                                // The tick plays only when the selection moves to a new option.
                                // onSelect still runs on a re-tap of the current segment.
                                if (!isSelected) haptics.segmentTick()
                                onSelect(option)
                            }
                        },
                    )
                    .hxSelectedState(isSelected, language)
                    .padding(horizontal = HxSpace.sm),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When icon is null, or no glyph is produced, the label alone is centered.
                // Otherwise a small tinted icon and an xs spacer come before it.
                val glyph = icon?.invoke(option)
                if (glyph != null) {
                    Icon(
                        imageVector = glyph,
                        contentDescription = null,
                        modifier = Modifier.size(HxSize.iconSmall),
                        tint = if (isSelected) c.accentText else c.textMuted,
                    )
                    Box(Modifier.width(HxSpace.xs))
                }
                // Each segment has a fixed share of the width, so the label stays on one line and
                // is cut with an ellipsis rather than wrapping.
                Text(
                    text = label(option),
                    style = Hx.type.label,
                    color = if (isSelected) c.accentText else c.textMuted,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
