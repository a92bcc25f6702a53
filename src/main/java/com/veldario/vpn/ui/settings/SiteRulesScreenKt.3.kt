package com.veldario.vpn.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.core.vpn.SiteRuleLists
import com.veldario.vpn.core.vpn.SiteRulePreset
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.HxTone

/**
 * Rules are kept in canonical form and converted only for display.
 */
private fun displayRule(canonical: String): CharSequence =
    SiteRuleLists.display(canonical)

/** The keyboard action on the entry field submits the same way the add button does. */
private fun KeyboardActionScope.entrySubmitAction(actions: SiteRulesActions) = actions.onAdd()

/** The mode group is laid out inside HxRowGroup's ColumnScope. */
@Composable
private fun ColumnScope.modeGroupContent(
    selected: SiteRulesMode,
    onSelect: (SiteRulesMode) -> Unit,
) {
    // Rows follow the enum's declaration order, and a divider goes only between rows, never before
    // the first.
    SiteRulesMode.entries.forEachIndexed { index, mode ->
        if (index > 0) RowDivider()
        ModeRow(mode = mode, selected = mode == selected, onSelect = onSelect)
    }
}

/** The preset's trailing content is laid out inside HxListRow's RowScope. */
@Composable
private fun RowScope.presetRowContent(
    preset: SiteRulePreset,
    added: Boolean,
    onAdd: (SiteRulePreset) -> Unit,
) {
    // An already added preset shows a static tag in place of the button, so it offers no second
    // add.
    if (added) {
        HxTag(
            text = text(SiteRulesCopy.presetAdded),
            icon = HxIcons.check,
            tone = HxTone.Verified,
        )
    } else {
        // The tag carries the preset's id, so each preset row's button gets its own tag.
        HxButton(
            text = text(SiteRulesCopy.presetAdd),
            onClick = { onAdd(preset) },
            style = HxButtonStyle.Tonal,
            size = HxButtonSize.Small,
            leadingIcon = HxIcons.add,
            tag = SiteRulesTags.preset(preset.id),
        )
    }
}

/** The apply bar slides in from its full height. */
private fun applyBarEnterOffset(fullHeight: Int): Int = fullHeight

/** The apply bar slides out by its full height. */
private fun applyBarExitOffset(fullHeight: Int): Int = fullHeight
