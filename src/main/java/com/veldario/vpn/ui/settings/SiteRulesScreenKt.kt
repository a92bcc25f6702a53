/*
 * Renders one site-rule preset as a list row, with the title taken from the preset's two title
 * fields and the subtitle built from a copy template filled with the preset's entry count under
 * the key "n". The row keeps no state of its own: the caller works out whether the preset is
 * already added and handles the add action, so the row changes only when it is recomposed with a
 * new added value.
 */
package com.veldario.vpn.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.veldario.vpn.core.vpn.SiteRulePreset
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxControlSize
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxListRow
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTextField
/**
 * onAdd receives the same preset passed in, so the caller can add all of its entries at once.
 */
@Composable
private fun PresetRow(
    preset: SiteRulePreset,
    added: Boolean,
    onAdd: (SiteRulePreset) -> Unit,
) {
    // The trailing slot shows an "Added" mark once the preset is in the list,
    // otherwise a button that adds it.
    HxListRow(
        title = Copy(preset.titleFa, preset.titleEn).text(),
        subtitle = SiteRulesCopy.presetSub.with("n" to preset.entries.size).text(),
        trailing = {
            if (added) {
                // The stateDescription gives accessibility services the added state as one
                // announcement for the whole mark.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.semantics { stateDescription = "already in list" },
                ) {
                    // A null content description makes the check icon decorative, so screen
                    // readers do not read it twice.
                    Icon(
                        HxIcons.check,
                        null,
                        Modifier.size(HxControlSize.IconSmall),
                        MaterialTheme.colorScheme.secondary,
                    )
                    Text(
                        SiteRulesCopy.added.text(),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                }
            } else {
                // The preset id in the test tag keeps each row's button distinct for UI tests. The
                // button stays until the caller passes added as true.
                HxButton(text = SiteRulesCopy.add.text(), onClick = { onAdd(preset) }, style = HxButtonStyle.Ghost, size = HxButtonSize.Small, testTag = "site_rules_preset_${preset.id}", horizontalPadding = HxSpace.sm)
            }
        },
    )
}
