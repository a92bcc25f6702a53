/*
 * Renders the site rules settings screen from a SiteRulesUiState and sends user actions out
 * through the SiteRulesActions callbacks, so it keeps no rule data of its own. SiteRulesScreen
 * splits the draft list into domains and IPs, picks the presets for the current mode and hands
 * everything to SiteRulesContent. SiteRulesContent builds a LazyColumn through buildSiteRulesList
 * and floats an animated apply bar over its bottom. The only local state is the clear-all flag:
 * the list header's clear button sets it, and the confirmation dialog resets it before calling
 * onClear. A second dialog stays up while the draft holds pending entries that need the VPN, and
 * it answers through onNeedsVpn.
 */
package com.veldario.vpn.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.core.vpn.SiteRuleLists
import com.veldario.vpn.core.vpn.SiteRulePresets
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxConfirmDialog
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxSpace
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.experimental
import com.veldario.vpn.ui.design.splitRoute
import com.veldario.vpn.ui.design.hxSelectedState
import com.veldario.vpn.ui.design.rememberHxHaptics
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.hxSurface
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.core.vpn.SiteRulePreset
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxEmptyState
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxStroke
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.veldario.vpn.ui.design.HxListRow
import com.veldario.vpn.ui.design.HxTextField
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActionScope

/** A site rule as the lists hold it: one canonical entry string (see SiteRuleLists). */
internal typealias SiteRule = String

@Composable
fun SiteRulesScreen(state: SiteRulesUiState, actions: SiteRulesActions, modifier: Modifier = Modifier) {
    val draft = state.draft
    // The domain and IP splits are remembered with draft.list as the key, so they are recomputed
    // only when the list changes, not on every recomposition. Both come from the same canonical
    // list, so sites plus ips together make up the entries counted in the list header.
    val sites = remember(draft.list) { SiteRuleLists.domains(draft.list) }
    val ips = remember(draft.list) { SiteRuleLists.ips(draft.list) }
    // Presets depend only on the mode, so switching mode swaps the preset group while edits to the
    // list leave it cached.
    val presets = remember(draft.mode) { SiteRulePresets.forMode(draft.mode) }
    // Whether the clear-all confirmation dialog is shown.
    val confirmClear = remember { mutableStateOf(false) }

    // The outer screen does not scroll and adds no padding, because the LazyColumn inside scrolls
    // itself and applies its own gutters. imePadding lifts the content above the on-screen
    // keyboard while the entry field is in use.
    HxScreen(
        title = SiteRulesCopy.title.text(),
        testTag = "screen_site_rules",
        modifier = modifier.imePadding(),
        onBack = actions.onBack,
        backLabel = AppCopy.back.text(),
        scrollable = false,
        contentPadding = PaddingValues(HxSpace.none),
    ) {
        SiteRulesContent(draft, state, actions, presets, draft.list, sites, ips, confirmClear)
    }

    // The dialog is composed only while the flag is true, and it is drawn after the screen
    // content.
    if (confirmClear.value) {
        val clearTitle = SiteRulesCopy.clearTitle.text()
        // The body receives the total count of the draft list, so with 12 entries the "n"
        // placeholder becomes 12.
        val clearBody = SiteRulesCopy.clearBody.with("n" to draft.list.size).text()
        val clearConfirm = SiteRulesCopy.clearConfirm.text()
        val clearCancel = SiteRulesCopy.cancel.text()
        // The lambda is keyed on actions so its identity stays stable across recompositions.
        // onClearConfirmed closes the dialog before it asks for the clear.
        val onClearConfirm = remember(actions) { { onClearConfirmed(actions, confirmClear) } }
        // No key is needed here, because confirmClear is the same remembered state object for the
        // whole life of the screen.
        val onClearDismiss = remember { { confirmClear.value = false } }
        HxConfirmDialog(
            title = clearTitle,
            message = clearBody,
            confirmLabel = clearConfirm,
            dismissLabel = clearCancel,
            onConfirm = onClearConfirm,
            onDismiss = onClearDismiss,
            icon = HxIcons.delete,
            confirmStyle = HxButtonStyle.Danger,
            testTag = "site_rules_clear_dialog",
        )
    }

    // Both buttons answer through onNeedsVpn, so the dialog disappears only when the state empties
    // pendingNeedsVpn. Each canonical entry is turned into its display form first, so the pending
    // entries "a.com" and "b.com" become "a.com, b.com" before they are put into the body.
    if (draft.pendingNeedsVpn.isNotEmpty()) {
        val names = draft.pendingNeedsVpn.joinToString(", ") { displayRule(it) }
        val needsTitle = SiteRulesCopy.needsVpnTitle.text()
        val needsBody = SiteRulesCopy.needsVpnBody.with("sites" to HxFormat.ltr(names)).text()
        val needsAdd = SiteRulesCopy.needsVpnAdd.text()
        val needsSkip = SiteRulesCopy.needsVpnSkip.text()
        val onNeedsAdd = remember(actions) { { actions.onNeedsVpn(true) } }
        // Dismissing the dialog counts as skipping and reports onNeedsVpn(false), the same as the
        // skip button.
        val onNeedsSkip = remember(actions) { { actions.onNeedsVpn(false) } }
        HxConfirmDialog(
            title = needsTitle,
            message = needsBody,
            confirmLabel = needsAdd,
            dismissLabel = needsSkip,
            onConfirm = onNeedsAdd,
            onDismiss = onNeedsSkip,
            icon = HxIcons.warning,
            testTag = "site_rules_needs_vpn",
        )
    }
}

/**
 * Shows one row for each SiteRulesMode, in declaration order, grouped inside a single HxRowGroup.
 */
@Composable
private fun ModeGroup(selected: SiteRulesMode, onSelect: (SiteRulesMode) -> Unit) {
    HxRowGroup {
        modeGroupContent(selected, onSelect)
    }
}

// One selectable mode row, with its icon, labels and radio indicator.
@Composable
private fun ModeRow(
    mode: SiteRulesMode,
    selected: Boolean,
    onSelect: (SiteRulesMode) -> Unit,
) {
    // A haptic tick plays before onSelect, so the feedback fires even when the tapped mode is
    // already selected.
    val haptics = rememberHxHaptics()
    val colors = Hx.colors
    val selectMode = {
        haptics.segmentTick()
        onSelect(mode)
    }
    // Modifier order matters here. Clipping comes before selectable, so the touch ripple stays
    // inside the control shape. Padding comes last, so the touch area and the background both
    // cover the padded space. Role.RadioButton gives accessibility services radio semantics for
    // the row.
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
        // The when is used as a value over the enum, so it must be exhaustive; adding a mode will
        // not compile until it gets an icon here.
        HxIconWell(
            icon = when (mode) {
                SiteRulesMode.Off -> HxIcons.lock
                SiteRulesMode.Bypass -> HxIcons.routeDirect
                SiteRulesMode.OnlyListed -> HxIcons.splitRoute
            },
        )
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
            // Only the OnlyListed mode carries the beta tag.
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
            // The inner dot is drawn only for the selected row; the ring is always drawn and
            // changes colour.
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

// This part of the site rules screen file holds two small composables: a faint
// sub-header label, and a row that shows one site entry with its remove button.

@Composable
private fun SubHeader(text: Copy, tag: String) {
    // A caption in the faint colour, tagged so tests can find each sub-header.
    Text(
        text(text),
        color = Hx.colors.textFaint,
        style = Hx.type.caption,
        modifier = Modifier
            .padding(horizontal = HxSpace.xs, vertical = HxSpace.xxs)
            .testTag(tag)
    )
}

/** One site rule entry with its removal control. */
@Composable
internal fun EntryRow(entry: String, onRemove: (String) -> Unit) {
    val c = Hx.colors
    // The display form is derived from the canonical entry and cached for each entry string.
    val display = remember(entry) { SiteRuleLists.display(entry) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        modifier = Modifier
            .testTag(SiteRulesTags.entry(entry))
            .fillMaxWidth()
            .defaultMinSize(minHeight = HxSize.row)
            .hxSurface(HxLevel.Raised, HxShapes.control)
            .padding(start = HxSpace.md, end = HxSpace.xs)
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Text direction is forced to left-to-right, so domains and addresses keep their order
            // in right-to-left layouts. Long entries are cut to one line with an ellipsis.
            Text(
                display,
                color = c.textStrong,
                style = Hx.type.bodyStrong.copy(textDirection = TextDirection.Ltr),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Exact-host entries get an extra muted caption under the entry.
            if (SiteRuleLists.isExactHost(entry)) {
                Text(
                    text(SiteRulesCopy.exactHost),
                    color = c.textMuted,
                    style = Hx.type.caption
                )
            }
        }
        // The remove label embeds the display form as "x". The click lambda is remembered per
        // entry and onRemove, so each row reports its own canonical entry string.
        HxIconButton(
            icon = HxIcons.delete,
            contentDescription = text(SiteRulesCopy.remove.with("x" to display)),
            onClick = remember(entry, onRemove) { { onRemove(entry) } },
            tint = c.textMuted,
            testTag = SiteRulesTags.remove(entry)
        )
    }
}

/**
 * Shows the apply bar only while the draft has changes, with a lighter animation when the user
 * asks for reduced motion.
 */
@Composable
private fun ApplyBar(
    visible: Boolean,
    canApply: Boolean,
    connected: Boolean,
    onApply: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val policy = Hx.motion
    // With reduced motion the bar only fades in, using a finite short duration. Otherwise it
    // slides up from half its own height while fading in; a bar 120 pixels tall starts 60 pixels
    // below its resting place.
    val enter =
        if (policy.reduceMotion) fadeIn(policy.finite(VeldarioMotion.short()))
        else slideInVertically(VeldarioMotion.spatial(), initialOffsetY = { it / 2 }) +
            fadeIn(VeldarioMotion.short())
    // The exit mirrors the enter: a plain fade under reduced motion, otherwise a slide down by
    // half the bar's height combined with a fade.
    val exit =
        if (policy.reduceMotion) fadeOut(policy.finite(VeldarioMotion.short()))
        else slideOutVertically(VeldarioMotion.mediumOut(), targetOffsetY = { it / 2 }) +
            fadeOut(VeldarioMotion.mediumOut())

    androidx.compose.animation.AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = enter,
        exit = exit,
    ) {
        // ApplyBarContent needs the AnimatedVisibilityScope receiver that this content lambda
        // supplies.
        ApplyBarContent(canApply, connected, onApply)
    }
}

@Composable
private fun LazyItemScope.siteRulesModeItem(draft: SiteRulesDraft, actions: SiteRulesActions) {
    ModeGroup(draft.mode, actions.onMode)
}

@Composable
private fun LazyItemScope.siteRulesEntryItem(draft: SiteRulesDraft, actions: SiteRulesActions) {
    EntryInput(draft, actions)
}

@Composable
private fun ColumnScope.sitePresetsGroup(
    presets: List<SiteRulePreset>,
    draft: SiteRulesDraft,
    actions: SiteRulesActions,
) {
    // A divider goes only between presets, never before the first one.
    presets.forEachIndexed { i, p ->
        if (i > 0) RowDivider()
        // Whether a preset counts as added is decided by the draft, so the row changes from a
        // button to a tag once the state includes it.
        PresetRow(p, added = draft.hasPreset(p), onAdd = actions.onPreset)
    }
}

@Composable
private fun LazyItemScope.sitePresetsItem(
    presets: List<SiteRulePreset>,
    draft: SiteRulesDraft,
    actions: SiteRulesActions,
) {
    HxRowGroup(
        testTag = "site_rules_presets",
    ) {
        sitePresetsGroup(
            presets = presets,
            draft = draft,
            actions = actions,
        )
    }
}

@Composable
private fun LazyItemScope.siteRulesEmptyItem(draft: SiteRulesDraft) {
    // OnlyListed gets its own empty message; every other mode falls back to the bypass message.
    HxEmptyState(
        title = SiteRulesCopy.emptyTitle.text(),
        message = (
            if (draft.mode == SiteRulesMode.OnlyListed) SiteRulesCopy.emptyOnly
            else SiteRulesCopy.emptyBypass
        ).text(),
        icon = HxIcons.splitRoute,
        testTag = "site_rules_empty",
    )
}

// Asks for confirmation before all rules are cleared.
@Composable
private fun RowScope.siteRulesClearAction(
    confirmClear: MutableState<Boolean>,
) {
    // This only raises the flag. Nothing is removed until the dialog in SiteRulesScreen is
    // confirmed.
    HxButton(
        SiteRulesCopy.clearAll.text(),
        { confirmClear.value = true },
        style = HxButtonStyle.Ghost,
        size = HxButtonSize.Small,
        leadingIcon = HxIcons.delete,
        testTag = "site_rules_clear",
    )
}

@Composable
private fun LazyItemScope.siteRulesListItem(
    rules: List<SiteRule>,
    confirmClear: MutableState<Boolean>,
) {
    // The count covers the whole list, sites and IPs together, and the clear action sits in the
    // header's trailing slot.
    HxSectionHeader(
        SiteRulesCopy.listHeader.with("n" to rules.size).text(),
        modifier = Modifier.padding(top = HxSpace.sm),
        trailing = {
            siteRulesClearAction(confirmClear = confirmClear)
        },
    )
}

// Animated content of the apply bar: the apply button and its status text.
@Composable
private fun AnimatedVisibilityScope.ApplyBarContent(
  canApply: Boolean,
  connected: Boolean,
  onApply: () -> Unit,
) {
  Box(
    modifier =
      Modifier.fillMaxWidth()
        .hxSurface(level = HxLevel.High, shape = HxShapes.sheetTop)
        .navigationBarsPadding()
        .testTag("site_rules_apply_bar"),
    contentAlignment = Alignment.Center,
  ) {
    Column(
      modifier = Modifier.widthIn(max = HxSize.contentMaxWidth).fillMaxWidth()
        .padding(horizontal = HxSpace.gutter, vertical = HxSpace.md),
      verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // When applying is allowed, the status line says whether the change takes effect now or
      // later, chosen by the connection state. Otherwise a caution line replaces it and the button
      // below is disabled.
      if (canApply) {
        Text(
          text(if (connected) SettingsCopy.appsApplyConnected else SettingsCopy.appsApplyLater),
          color = Hx.colors.textMuted,
          style = Hx.type.caption,
        )
      } else {
        Text(
          text(SiteRulesCopy.emptyOnlyBlocked),
          color = Hx.colors.caution,
          style = Hx.type.caption,
          modifier = Modifier.testTag("site_rules_apply_blocked"),
        )
      }
      HxButton(
        text = text(SiteRulesCopy.apply),
        onClick = onApply,
        leadingIcon = HxIcons.check,
        enabled = canApply,
        modifier = Modifier.fillMaxWidth(),
        testTag = "site_rules_apply",
      )
      // A small spacer below the button keeps it clear of the bar's bottom edge.
      Spacer(Modifier.height(HxSpace.xxs))
    }
  }
}

@Composable
private fun EntryInput(draft: SiteRulesDraft, actions: SiteRulesActions) {
    // Feedback replaces the static helper line; error feedback is shown as
    // error text instead of helper text.
    val feedback = draft.feedback
    // There are three cases. Feedback that is an error becomes error text and the helper is null.
    // Feedback that is not an error becomes the helper and the error is null. No feedback at all
    // leaves the error null and shows the static input helper.
    val error = feedback?.takeIf { SiteRulesCopy.isError(it) }?.let(SiteRulesCopy::feedback)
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
        // The field is controlled: its value comes from draft.input, and every change goes out
        // through onInput, so the state must echo the text back.
        HxTextField(
            value = draft.input,
            onValueChange = actions.onInput,
            label = SiteRulesCopy.inputLabel.text(),
            placeholder = "example.com · 203.0.113.8",
            helper = helper?.text(),
            // Only set for error feedback.
            error = error?.text(),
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
            HxButton(
                text = SiteRulesCopy.addEntry.text(),
                onClick = actions.onAdd,
                size = HxButtonSize.Small,
                leadingIcon = HxIcons.add,
                enabled = draft.input.isNotBlank(),
                testTag = "site_rules_add",
            )
            // Paste is always enabled; whatever it reads is handled by onPaste.
            HxButton(
                text = SiteRulesCopy.paste.text(),
                onClick = actions.onPaste,
                style = HxButtonStyle.Tonal,
                size = HxButtonSize.Small,
                leadingIcon = HxIcons.paste,
                testTag = "site_rules_paste",
            )
            // Shown only while the selected list holds entries.
            if (draft.list.isNotEmpty()) {
                HxButton(
                    text = SiteRulesCopy.copyList.text(),
                    onClick = actions.onCopyList,
                    style = HxButtonStyle.Ghost,
                    size = HxButtonSize.Small,
                    leadingIcon = HxIcons.copy,
                    testTag = "site_rules_copy",
                )
            }
        }
    }
}

/**
 * The title uses the preset's own Persian and English strings. The subtitle carries the entry
 * count, so a preset with 5 entries fills "n" with 5.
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
        trailing = { presetRowContent(preset, added, onAdd) },
    )
}

// Content of the site rules screen: the rules list with the apply bar over it.
@Composable
internal fun ColumnScope.SiteRulesContent(
    draft: SiteRulesDraft,
    state: SiteRulesUiState,
    actions: SiteRulesActions,
    presets: List<SiteRulePreset>,
    list: List<String>,
    sites: List<String>,
    ips: List<String>,
    confirmClear: MutableState<Boolean>,
) {
    // weight(1f) makes the box take the column height left over, so the list fills the screen and
    // the apply bar can be aligned to the bottom edge.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f),
    ) {
        // While the draft has changes, the extra bottom padding lets the last rows scroll up past
        // the floating bar. If buttonLarge were 48.dp and xxxl 32.dp, the padding would be 128.dp
        // with changes and 32.dp without.
        val bottomPad = if (draft.changed) HxSize.buttonLarge * 2 + HxSpace.xxxl else HxSpace.xxxl
        val padding = PaddingValues(
            start = HxSpace.gutter,
            end = HxSpace.gutter,
            top = 0.dp,
            bottom = bottomPad,
        )
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("site_rules_list"),
            contentPadding = padding,
            verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
        ) {
            // The LazyListScope is passed both as the receiver and as the explicit lazy parameter,
            // and the builder adds its items through lazy.
            buildSiteRulesList(state, draft, presets, list, sites, ips, actions, confirmClear, this)
        }
        // Floats over the bottom of the list.
        ApplyBar(
            visible = draft.changed,
            canApply = draft.canApply,
            connected = state.connected,
            onApply = actions.onApply,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

// Builds the lazy list: intro, modes, then either a read-only note or the
// input, presets and the site and IP entries.
private fun LazyListScope.buildSiteRulesList(
    state: SiteRulesUiState,
    draft: SiteRulesDraft,
    presets: List<SiteRulePreset>,
    list: List<String>,
    sites: List<String>,
    ips: List<String>,
    actions: SiteRulesActions,
    confirmClear: MutableState<Boolean>,
    lazy: LazyListScope,
) {
    // These flags are worked out once, before any items are declared.
    val showPresets = presets.isNotEmpty()
    val listEmpty = list.isEmpty()
    // Every item has a fixed string key, so the lazy list keeps each row's state and scroll
    // position when items above it appear or vanish.
    lazy.item(key = "intro") {
        SiteRulesIntro()
    }
    // The remote-off banner sits between the intro and the mode group whenever remotelyOff is set,
    // whatever the mode is.
    if (state.remotelyOff) {
        lazy.item(key = "remote-off") {
            RemoteOffNote()
        }
    }
    lazy.item(key = "modes") {
        siteRulesModeItem(draft, actions)
    }
    // When the draft isn't editable, a single note replaces the input,
    // the presets and the lists.
    if (!draft.editable) {
        lazy.item(key = "off-note") {
            OffNote()
        }
    } else {
        lazy.item(key = "input") {
            siteRulesEntryItem(draft, actions)
        }
        if (showPresets) {
            lazy.item(key = "presets-header") {
                PresetsHeader()
            }
            lazy.item(key = "presets") {
                sitePresetsItem(presets, draft, actions)
            }
        }
        // An empty list shows the empty state in place of the header and both sections.
        if (listEmpty) {
            lazy.item(key = "empty") {
                siteRulesEmptyItem(draft)
            }
        } else {
            lazy.item(key = "list-header") {
                siteRulesListItem(list, confirmClear)
            }
            if (sites.isNotEmpty()) {
                lazy.item(key = "sites-header") {
                    sitesHeaderItem(sites)
                }
                // Entry keys must be unique across the whole LazyColumn. Because sites and IPs
                // share the "entry-" prefix, each entry string must appear only once across both
                // sections.
                lazy.items(
                    sites.size,
                    key = { sitesKey(sites[it]) },
                ) { index ->
                    siteEntry(sites, actions, index)
                }
            }
            if (ips.isNotEmpty()) {
                lazy.item(key = "ips-header") {
                    ipsHeaderItem(ips)
                }
                lazy.items(
                    ips.size,
                    key = { ipsKey(ips[it]) },
                ) { index ->
                    ipEntry(ips, actions, index)
                }
            }
        }
    }
}

/**
 * The dialog flag is reset before onClear is called, so the dialog closes even if clearing changes
 * the state right away.
 */
private fun onClearConfirmed(actions: SiteRulesActions, confirmClear: MutableState<Boolean>) {
    confirmClear.value = false
    actions.onClear()
}

// Section sub-headers and the stable keys of the entry rows.
@Composable
private fun LazyItemScope.sitesHeaderItem(sites: List<String>) =
    SubHeader(SiteRulesCopy.sitesHeader.with("n" to sites.size), "site_rules_sites")

/**
 * Turns "example.com" into the key "entry-example.com".
 */
private fun sitesKey(item: String) = "entry-$item"

@Composable
private fun LazyItemScope.ipsHeaderItem(ips: List<String>) =
    SubHeader(SiteRulesCopy.ipsHeader.with("n" to ips.size), "site_rules_ips")

private fun ipsKey(item: String) = "entry-$item"

// Fixed rows of the list: intro, remote-off note, off note and the presets header.
@Composable
private fun LazyItemScope.SiteRulesIntro() = Text(
    text(SiteRulesCopy.intro),
    color = Hx.colors.textMuted,
    style = Hx.type.bodySmall,
    modifier = Modifier.padding(top = HxSpace.sm).testTag(SiteRulesTags.Intro),
)

/**
 * The banner shows only a title, with no message, in the caution tone.
 */
@Composable
private fun LazyItemScope.RemoteOffNote() = HxBanner(
    title = text(SiteRulesCopy.remoteOffNotice),
    message = null,
    tone = HxTone.Caution,
    testTag = SiteRulesTags.RemoteOff,
)

/**
 * The text that replaces the input, presets and lists when the draft cannot be edited.
 */
@Composable
private fun LazyItemScope.OffNote() = Text(
    text(SiteRulesCopy.offNote),
    color = Hx.colors.textMuted,
    style = Hx.type.bodySmall,
    modifier = Modifier.padding(horizontal = HxSpace.xs).testTag(SiteRulesTags.OffNote),
)

@Composable
private fun LazyItemScope.PresetsHeader() = HxSectionHeader(SiteRulesCopy.presetsHeader.text())

// Entry rows, each removed through onRemove.
@Composable
private fun LazyItemScope.siteEntry(sites: List<String>, actions: SiteRulesActions, index: Int) =
    EntryRow(sites[index], actions.onRemove)

@Composable
private fun LazyItemScope.ipEntry(ips: List<String>, actions: SiteRulesActions, index: Int) =
    EntryRow(ips[index], actions.onRemove)

/**
 * Turns a canonical entry into the form shown to the user; the needs-VPN dialog joins these for
 * its body.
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
    // Each row is selected by comparing its mode with the selected one, so exactly one ring is
    // filled for any valid selection.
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
    // Once a preset has been added, only a tag is shown and no button, so the same preset cannot
    // be added again from its row.
    if (added) {
        HxTag(
            text = text(SiteRulesCopy.presetAdded),
            icon = HxIcons.check,
            tone = HxTone.Verified,
        )
    } else {
        HxButton(
            text = text(SiteRulesCopy.presetAdd),
            onClick = { onAdd(preset) },
            style = HxButtonStyle.Tonal,
            size = HxButtonSize.Small,
            leadingIcon = HxIcons.add,
            testTag = SiteRulesTags.preset(preset.id),
        )
    }
}

/** The apply bar slides in from its full height. */
private fun applyBarEnterOffset(fullHeight: Int): Int = fullHeight

/** The apply bar slides out by its full height. */
private fun applyBarExitOffset(fullHeight: Int): Int = fullHeight
