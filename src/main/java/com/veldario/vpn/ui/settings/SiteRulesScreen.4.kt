/*
 * Shows an animated bar with a full-width apply button and a centered note under it. The caller
 * controls it through visible, which runs the enter or exit animation, and through onApply, which
 * the button calls. The button is enabled when canApply or connected is true. When the motion
 * policy asks for reduced motion, the slide is dropped and only a fade runs.
 */
package com.veldario.vpn.ui.settings

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.core.vpn.SiteRulePreset
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxEmptyState
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStroke
import com.veldario.vpn.ui.design.HxText
import com.veldario.vpn.ui.design.splitRoute

/**
 * Changing visible only starts a transition: while it exits, AnimatedVisibility keeps the content
 * composed until the exit animation ends.
 */
@Composable
private fun ApplyBar(
    visible: Boolean,
    canApply: Boolean,
    connected: Boolean,
    onApply: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The motion policy's reduceMotion flag chooses between the two transition sets below.
    val policy = Hx.motion
    // With reduced motion only opacity changes. Otherwise the bar starts half its own height below
    // its resting place (40 px for an 80 px bar) and slides up while fading in.
    val enter =
        if (policy.reduceMotion) fadeIn(finite(policy, VeldarioMotion.short()))
        else slideInVertically(VeldarioMotion.spatial(), initialOffsetY = { it / 2 }) +
            fadeIn(VeldarioMotion.short())
    // Exit mirrors enter: it slides down by half the height while fading out, and falls back to
    // the same fade-only path.
    val exit =
        if (policy.reduceMotion) fadeOut(finite(policy, VeldarioMotion.short()))
        else slideOutVertically(VeldarioMotion.mediumOut(), targetOffsetY = { it / 2 }) +
            fadeOut(VeldarioMotion.mediumOut())

    androidx.compose.animation.AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = enter,
        exit = exit,
    ) {
        // The outer column paints the background and border behind the whole bar, so they span its
        // full width beyond the inner padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Hx.colors.bg0)
                .border(HxStroke.thin, Hx.colors.border, HxShapes.none),
        ) {
            Column(
                modifier = Modifier.padding(
                    start = HxSpace.lg,
                    end = HxSpace.lg,
                    top = HxSpace.lg,
                    bottom = HxSpace.md,
                ),
            ) {
                // Because the condition is an OR, the button stays enabled while connected even
                // when canApply is false.
                HxButton(
                    SiteRulesCopy.applyChanges.text(),
                    onApply,
                    enabled = canApply || connected,
                    style = HxButtonStyle.Primary,
                    size = HxButtonSize.Large,
                    leadingIcon = HxIcons.bolt,
                    fullWidth = true,
                    modifier = Modifier.testTag("site_rules_apply"),
                )
                HxSpace.stack.sm()
                // fillMaxWidth gives TextAlign.Center the full row to center within.
                HxText(
                    SiteRulesCopy.pushNote.text(),
                    color = Hx.colors.textTertiary,
                    style = Hx.type.labelXXS,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
