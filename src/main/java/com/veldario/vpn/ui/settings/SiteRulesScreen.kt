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
import com.veldario.vpn.ui.design.HxConfirmDialog
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxSpace

@Composable
fun SiteRulesScreen(state: SiteRulesUiState, actions: SiteRulesActions, modifier: Modifier = Modifier) {
    val draft = state.draft
    // Domains and IPs come from the same list and are recomputed only when that list changes.
    val sites = remember(draft.list) { SiteRuleLists.domains(draft.list) }
    val ips = remember(draft.list) { SiteRuleLists.ips(draft.list) }
    // Presets depend only on the mode, so editing the list does not rebuild them.
    val presets = remember(draft.mode) { SiteRulePresets.forMode(draft.mode) }
    // Whether the clear-all confirmation dialog is shown.
    val confirmClear = remember { mutableStateOf(false) }

    HxScreen(
        title = SiteRulesCopy.title.text(),
        testTag = "screen_site_rules",
        modifier = modifier.imePadding(),
        onBack = actions.onBack,
        backLabel = AppCopy.back.text(),
        scrollable = false,
        contentPadding = PaddingValues(HxSpace.none),
    ) {
        siteRulesContent(draft, state, actions, presets, draft.list, sites, ips, confirmClear, this)
    }

    if (confirmClear.value) {
        val clearTitle = SiteRulesCopy.clearTitle.text()
        // The count covers every entry in the list, domains and IPs together, not just one kind.
        val clearBody = SiteRulesCopy.clearBody.with("n" to draft.list.size).text()
        val clearConfirm = SiteRulesCopy.clearConfirm.text()
        val clearCancel = SiteRulesCopy.cancel.text()
        // Keyed on actions so the handler never calls a stale callback; confirmClear is the same
        // remembered state object across recompositions.
        val onClearConfirm = remember(actions) { { clearSiteRules(actions, confirmClear) } }
        // Needs no key because it only touches the remembered confirmClear state.
        val onClearDismiss = remember { { confirmClear.value = false } }
        HxConfirmDialog(
            title = clearTitle,
            body = clearBody,
            confirmText = clearConfirm,
            cancelText = clearCancel,
            onConfirm = onClearConfirm,
            onDismiss = onClearDismiss,
            icon = HxIcons.delete,
            confirmStyle = HxButtonStyle.Danger,
            testTag = "site_rules_clear_dialog",
        )
    }

    // Stays open while any pending names remain; confirm, cancel and dismiss all resolve them
    // through onNeedsVpn, so dismissing counts as skipping.
    if (draft.pendingNeedsVpn.isNotEmpty()) {
        val names = draft.pendingNeedsVpn.joinToString(", ") { formatSiteName(it) }
        val needsTitle = SiteRulesCopy.needsVpnTitle.text()
        val needsBody = SiteRulesCopy.needsVpnBody.with("sites" to HxFormat.ltr(names)).text()
        val needsAdd = SiteRulesCopy.needsVpnAdd.text()
        val needsSkip = SiteRulesCopy.needsVpnSkip.text()
        val onNeedsAdd = remember(actions) { { actions.onNeedsVpn(true) } }
        val onNeedsSkip = remember(actions) { { actions.onNeedsVpn(false) } }
        HxConfirmDialog(
            title = needsTitle,
            body = needsBody,
            confirmText = needsAdd,
            cancelText = needsSkip,
            onConfirm = onNeedsAdd,
            onDismiss = onNeedsSkip,
            icon = HxIcons.warning,
            testTag = "site_rules_needs_vpn",
        )
    }
}

@Composable
private fun ModeGroup(selected: SiteRulesMode, onSelect: (SiteRulesMode) -> Unit) {
    HxRowGroup {
        modeGroupContent(selected, onSelect, this)
    }
}
