package com.veldario.vpn.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.experimental
import com.veldario.vpn.ui.design.splitRoute
import com.veldario.vpn.ui.design.hxSelectedState
import com.veldario.vpn.ui.design.rememberHxHaptics

// One selectable mode row, with its icon, labels and radio indicator.
@Composable
private fun ModeRow(
    mode: SiteRulesMode,
    selected: Boolean,
    onSelect: (SiteRulesMode) -> Unit,
) {
    val haptics = rememberHxHaptics()
    val colors = Hx.colors
    // Selectable still calls onClick when the row is already selected, so tapping the current mode
    // ticks again and passes the same mode to onSelect.
    val selectMode = {
        haptics.segmentTick()
        onSelect(mode)
    }
    // Order matters: clip comes before selectable so the press ripple stays inside the control
    // shape, and padding comes last so the whole row, padding included, takes the tap. The minimum
    // height keeps the touch target tall even when the hint is short.
    val rowModifier = Modifier
        .testTag(SiteRulesTags.mode(mode))
        .fillMaxWidth()
        .defaultMinSize(minHeight = HxSize.rowTall)
        .clip(HxShapes.control)
        .selectable(
            selected = selected,
            role = Role.RadioButton,
            onClick = selectMode,
        )
        .hxSelectedState(selected, currentLanguage)
        .background(
            if (selected) colors.accentSoft else colors.accentSoft.copy(alpha = 0f),
            HxShapes.control,
        )
        .padding(horizontal = HxSpace.md, vertical = HxSpace.sm)
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HxIconWell(
            icon = when (mode) {
                SiteRulesMode.Off -> HxIcons.lock
                SiteRulesMode.Bypass -> HxIcons.routeDirect
                SiteRulesMode.OnlyListed -> HxIcons.splitRoute
            },
        )
        // Weight 1 gives the labels all the leftover width, which keeps the radio indicator pinned
        // to the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
        ) {
            Text(
                text = text(SiteRulesCopy.modeTitle(mode)),
                color = if (selected) colors.accentText else colors.textStrong,
                style = Hx.type.title,
            )
            Text(
                text = text(SiteRulesCopy.modeHint(mode)),
                color = colors.textMuted,
                style = Hx.type.bodySmall,
            )
            // Only OnlyListed shows the beta tag, so its fixed test tag is unique on the screen.
            if (mode == SiteRulesMode.OnlyListed) {
                HxTag(
                    text = text(SiteRulesCopy.beta),
                    modifier = Modifier
                        .padding(top = HxSpace.xxs)
                        .testTag("site_rules_beta"),
                    icon = HxIcons.experimental,
                    tone = HxTone.Caution,
                )
            }
        }
        // Radio indicator: ring, with a filled dot when selected.
        Box(
            modifier = Modifier
                .size(HxSize.iconMedium)
                .border(
                    HxSize.selectionBorder,
                    if (selected) colors.accent else colors.hairlineStrong,
                    HxShapes.pill,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Box(
                    modifier = Modifier
                        .size(HxSize.dot)
                        .background(colors.accent, HxShapes.pill),
                )
            }
        }
    }
}
