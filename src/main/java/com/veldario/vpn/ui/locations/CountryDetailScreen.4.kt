package com.veldario.vpn.ui.locations

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.platform.onSecondaryClick
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.hxPressScale
import com.veldario.vpn.ui.design.hxSelectedState

// One selectable row with leading, title, subtitle, trailing and title-extra slots,
// a radio mark and optional long-press handling.
@Composable
private fun ChoiceRow(
    title: String,
    selected: Boolean,
    onSelect: () -> Unit,
    testTag: String,
    leading: @Composable () -> Unit,
    subtitle: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    titleExtra: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    // Optional long-press. When non-null the row switches to a combined
    // click + long-click gesture and also reacts to secondary clicks.
    // Single taps still invoke onSelect.
    onLongPress: (() -> Unit)? = null,
    longPressLabel: String? = null,
    titleMaxLines: Int = 1,
) {
    val hx = Hx.colors
    val haptic = LocalHapticFeedback.current
    val language = currentLanguage
    val interactionSource = remember { MutableInteractionSource() }
    // The fill fades between transparent and the soft accent over the short motion duration when
    // selection changes.
    val fill by animateColorAsState(
        targetValue = if (selected) hx.accentSoft else Color.Transparent,
        animationSpec = Hx.motion.spec(
            VeldarioMotion.short()
        ),
        label = "choiceFill",
    )
    // The same interactionSource feeds the press scale and the clickable, so the row shrinks on
    // the presses that trigger it. Clipping here also bounds the ripple from the later click
    // modifier to the control shape.
    val baseModifier = Modifier
        .testTag(testTag)
        .fillMaxWidth()
        .defaultMinSize(minHeight = HxSize.rowTall)
        .hxPressScale(interactionSource, 0.985f)
        .clip(HxShapes.control)
        .background(fill, HxShapes.control)
        .alpha(if (enabled) 1f else 0.45f)
    // Selection rows are exclusive single-choice controls, so expose them as radio
    // buttons instead of ordinary clickable rows.
    val semanticsModifier = if (onLongPress != null) {
        Modifier.semantics {
            choiceRowSemantics(selected, this)
        }
    } else {
        Modifier
    }
    val interactionModifier = if (onLongPress != null) {
        // Keyed on the callback and haptic so the wrapped lambda keeps its identity across
        // recompositions until either changes.
        val longPressAction = remember(onLongPress, haptic) {
            {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onLongPress()
            }
        }
        val selectAction = remember(onSelect, haptic) {
            {
                // Taps give a light tick, while the long-press action gives the stronger
                // long-press feedback.
                haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                onSelect()
            }
        }
        // Secondary clicks call onLongPress directly, without the haptic tick or long-press buzz
        // the touch gestures give.
        semanticsModifier.combinedClickable(
            interactionSource = interactionSource,
            indication = ripple(color = hx.accent),
            enabled = enabled,
            role = Role.RadioButton,
            onClick = selectAction,
            onLongClick = longPressAction,
            onLongClickLabel = longPressLabel,
        ).hxSelectedState(selected, language).onSecondaryClick(
            enabled = enabled,
            onClick = remember(onLongPress) { { onLongPress() } },
        )
    } else {
        val selectAction = remember(onSelect, haptic) {
            {
                haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                onSelect()
            }
        }
        semanticsModifier.selectable(
            selected = selected,
            interactionSource = interactionSource,
            indication = ripple(color = hx.accent),
            enabled = enabled,
            role = Role.RadioButton,
            onClick = selectAction,
        ).hxSelectedState(selected, language)
    }

    // Padding comes after the click modifiers, so the padded area is tappable and rippled too.
    Row(
        modifier = baseModifier
            .then(interactionModifier)
            .padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        // Weighted so leading, trailing and the radio mark keep their own width and the text
        // column absorbs the rest.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight lets the title take the free width and ellipsize, so titleExtra keeps its
                // size beside it.
                Text(
                    text = title,
                    style = Hx.type.title,
                    color = if (selected) hx.accentText else hx.textStrong,
                    maxLines = titleMaxLines,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                titleExtra?.invoke()
            }
            subtitle?.invoke()
        }
        trailing?.invoke()
        RadioMark(selected = selected)
    }
}

/**
 * Applied only on the long-press path, because combinedClickable sets no selected state, while
 * selectable already reports it on the other path.
 */
private fun choiceRowSemantics(
    selected: Boolean,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.selected = selected
    semantics.stateDescription = if (selected) "Selected" else "Not selected"
}
