package com.veldario.vpn.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.platform.Clipboard
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.splitRoute
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.SiteRulesSettings
import com.veldario.vpn.ui.shell.applySiteRules
import com.veldario.vpn.ui.shell.connectionStatus
import com.veldario.vpn.ui.shell.markSiteRulesOffNoticeShown
import com.veldario.vpn.ui.shell.siteRulesOffNoticeDue
import com.veldario.vpn.ui.shell.siteRulesRemotelyOff
import com.veldario.vpn.ui.shell.siteRulesSettings

import kotlinx.coroutines.flow.first

/**
 * Slot content for the Site Rules screen: load the persisted rules and the live
 * connection, then delegate to the stateless [SiteRulesEditor]. The draft is
 * the editor's working copy; it reloads only when the seed itself changes, so
 * an in-place apply keeps it.
 */
@Composable
fun SiteRulesSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    // Resolve the stored rules before the editor mounts so it opens seeded.
    val stored by produceState<SiteRulesSettings?>(initialValue = null, vm) {
        // A failed or throwing read falls back to OFF, so the editor still opens instead of
        // staying blank.
        value = runCatching { vm.siteRulesSettings.first() }
            .getOrElse { SiteRulesSettings.OFF }
    }
    // Null means the read is still pending; nothing is drawn until then, so the draft is never
    // seeded from an empty value.
    val seed = stored ?: return
    val live = vm.connectionStatus().state.isLive
    val remoteOff = vm.siteRulesRemotelyOff
    SiteRulesEditor(
        seed = seed,
        connected = live,
        remotelyOff = remoteOff,
        onApply = { mode, bypass, only -> vm.applySiteRules(mode, bypass, only) },
        onBack = nav::back,
        onApplied = nav::back,
        onCopy = { text ->
            if (Clipboard.writeText(text)) {
                // showSnackbar suspends, so it runs in a coroutine; it is shown only when the
                // clipboard write reported success.
                vm.launch {
                    vm.snackbarHostState.showSnackbar(SiteRulesCopy.copied.resolve(vm.language))
                }
            }
        },
    )
}

/**
 * The stateless Site Rules editor. It keeps a local draft seeded from [seed]
 * and hands it to [SiteRulesScreen]. [readClipboard] supplies the paste buffer
 * and defaults to the platform clipboard.
 */
@Composable
fun SiteRulesEditor(
    seed: SiteRulesSettings,
    connected: Boolean,
    remotelyOff: Boolean,
    onApply: (SiteRulesMode, List<String>, List<String>) -> Boolean,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onApplied: () -> Unit = {},
    onCopy: (String) -> Unit = {},
    readClipboard: () -> String? = { Clipboard.readText() },
) {
    // Keyed on seed, so a new stored seed throws away unapplied edits, while recompositions with
    // the same seed keep the draft.
    var draft by remember(seed) { mutableStateOf(SiteRulesDraft(seed)) }
    SiteRulesScreen(
        state = SiteRulesUiState(draft = draft, connected = connected, remotelyOff = remotelyOff),
        actions = SiteRulesActions(
            onBack = onBack,
            onMode = { m -> draft = draft.withMode(m) },
            onInput = { s -> draft = draft.withInput(s) },
            onAdd = { draft = draft.add() },
            onPaste = { draft = draft.paste(readClipboard()) },
            onCopyList = { if (draft.list.isNotEmpty()) onCopy(SiteRulesDraft.exportText(draft.list)) },
            onPreset = { draft = draft.addPreset(it) },
            onRemove = { entry -> draft = draft.remove(entry) },
            onClear = { draft = draft.clear() },
            onNeedsVpn = { on ->
                draft = if (on) draft.confirmNeedsVpn() else draft.declineNeedsVpn()
            },
            onApply = {
                val staged = draft.declineNeedsVpn()
                if (onApply(staged.mode, staged.bypassList, staged.onlyList)) {
                    // Only a true result commits the staged draft and leaves the screen; on false
                    // the draft is left as it was before staging, so the user can retry.
                    draft = staged.applied()
                    onApplied()
                }
            },
        ),
        modifier = modifier,
    )
}

/**
 * "Site rules" row chip: a small tonal button showing [text] with the
 * split-route icon.
 */
@Composable
fun SiteRulesChip(text: Copy, onClick: () -> Unit, modifier: Modifier = Modifier) {
    HxButton(
        text = text.text(),
        onClick = onClick,
        style = HxButtonStyle.Tonal,
        size = HxButtonSize.Small,
        leadingIcon = HxIcons.splitRoute,
        modifier = modifier,
        testTag = "connect_site_rules_chip",
    )
}

/**
 * Shows the remote-off snackbar once it is due; the check runs again whenever
 * the live connection state changes.
 */
@Composable
fun SiteRulesOffNotice(vm: VeldarioAppViewModel) {
    val live = vm.connectionStatus().state.isLive
    // A change of live cancels the running effect, along with any snackbar it is still awaiting,
    // and runs the check again.
    LaunchedEffect(vm, live) {
        if (vm.siteRulesOffNoticeDue()) {
            // Mark first so a slow snackbar cannot re-fire on the next
            // relaunch of this effect keyed on `live`.
            vm.markSiteRulesOffNoticeShown()
            // The text is resolved in the current language at the moment it is shown.
            vm.snackbarHostState.showSnackbar(SiteRulesCopy.remoteOffNotice.resolve(vm.language))
        }
    }
}
