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

@Composable
private fun EntryInput(draft: SiteRulesDraft, actions: SiteRulesActions) {
    // Feedback replaces the static helper line; error feedback is shown as
    // error text instead of helper text.
    val feedback = draft.feedback
    // Only error-class feedback becomes error text; any other feedback leaves this null and falls
    // through to the helper line.
    val error = feedback?.takeIf { SiteRulesCopy.isError(it) }?.let(SiteRulesCopy::feedback)
    // Error text and supporting text are never both set: an error clears the helper, other
    // feedback replaces the static helper, and the static helper shows only with no feedback.
    val helper = when {
        error != null -> null
        feedback != null -> SiteRulesCopy.feedback(feedback)
        else -> SiteRulesCopy.inputHelper
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = HxSpace.xs),
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // The Done key calls onAdd even when the input is blank, unlike the Add button, so onAdd
        // must cope with blank input.
        HxTextField(
            value = draft.input,
            onValueChange = actions.onInput,
            label = SiteRulesCopy.inputLabel.text(),
            placeholder = "example.com · 203.0.113.8",
            supportingText = helper?.text(),
            // Only set for error feedback.
            errorText = error?.text(),
            // Enter adds the pending entry.
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    actions.onAdd()
                    defaultKeyboardAction(ImeAction.Done)
                },
            ),
            testTag = "site_rules_input",
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled while the input is empty or whitespace only, because isNotBlank rejects
            // both.
            HxButton(
                text = SiteRulesCopy.addEntry.text(),
                onClick = actions.onAdd,
                size = HxButtonSize.Small,
                icon = HxIcons.add,
                enabled = draft.input.isNotBlank(),
                testTag = "site_rules_add",
            )
            // Always enabled, whether or not the input already holds text.
            HxButton(
                text = SiteRulesCopy.paste.text(),
                onClick = actions.onPaste,
                style = HxButtonStyle.Tonal,
                size = HxButtonSize.Small,
                icon = HxIcons.paste,
                testTag = "site_rules_paste",
            )
            // Shown only while the selected list holds entries.
            if (draft.list.isNotEmpty()) {
                HxButton(
                    text = SiteRulesCopy.copyList.text(),
                    onClick = actions.onCopyList,
                    style = HxButtonStyle.Ghost,
                    size = HxButtonSize.Small,
                    icon = HxIcons.copy,
                    testTag = "site_rules_copy",
                )
            }
        }
    }
}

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
                // The state description lets accessibility services report the added state for the
                // icon and label as one element.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.semantics { stateDescription = "already in list" },
                ) {
                    // The content description is null because the "Added" text beside the icon
                    // already carries the meaning.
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
                // The preset id in the test tag keeps each row's add button distinct, so preset
                // ids must be unique for the tags to be unique.
                HxButton(text = SiteRulesCopy.add.text(), onClick = { onAdd(preset) }, style = HxButtonStyle.Ghost, size = HxButtonSize.Small, testTag = "site_rules_preset_${preset.id}", horizontalPadding = HxSpace.sm)
            }
        },
    )
}
