/*
 * Builds the settings screen's collapsible "More" section and the diagnostics card inside it.
 * AdvancedFold reads SettingsUiState and sends every tap to a callback in SettingsActions; it
 * holds no state of its own, and the open flag belongs to the caller. The header row calls
 * onToggle, and the caller must pass back a new open value before the chevron turns or the content
 * shows. When open, three groups appear: kill switch, split tunnel and site rules; then
 * DiagnosticsCard; then the extra advanced settings and bug reporting. DiagnosticsCard shows one
 * CheckLine per check, but only once a result exists.
 */
package com.veldario.vpn.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.LayoutDirection
import com.veldario.vpn.ui.bugreport.BugReportCopy
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxListRow
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxToggleRow
import com.veldario.vpn.ui.design.apps
import com.veldario.vpn.ui.design.experimental
import com.veldario.vpn.ui.design.splitRoute

/** The collapsed "More" affordance – and, when open, the power rows behind it. */
@Composable
internal fun AdvancedFold(
    state: SettingsUiState,
    actions: SettingsActions,
    open: Boolean,
    onToggle: () -> Unit,
) {
    // The chevron turns toward the reading direction when open.
    val openTurn = if (LocalLayoutDirection.current == LayoutDirection.Rtl) -90f else 90f
    // The angle animates toward its new target each time open flips, so opening in left-to-right
    // layouts turns 0 to 90 degrees, opening in right-to-left turns 0 to -90, and closing returns
    // to 0 in both.
    val chevronTurn by animateFloatAsState(if (open) openTurn else 0f, label = "advancedChevron")

    // The header sits outside AnimatedVisibility, so it stays visible whether the section is open
    // or closed.
    HxRowGroup {
        HxListRow(
            title = text(SettingsCopy.advanced),
            subtitle = text(SettingsV3Copy.advancedFoldSub),
            leading = { HxIconWell(HxIcons.tune) },
            trailing = {
                Icon(
                    HxIcons.chevron,
                    contentDescription = null,
                    tint = Hx.colors.textFaint,
                    modifier = Modifier.size(HxSize.icon).rotate(chevronTurn),
                )
            },
            onClick = onToggle,
            testTag = "settings_advanced_fold",
        )
    }

    // On close, the content runs the exit animation before it leaves the composition, so its rows
    // stay on screen until the animation finishes.
    AnimatedVisibility(
        visible = open,
        enter = revealEnter(),
        exit = revealExit(),
    ) {
        // spacedBy puts a small gap between the three row groups and the diagnostics card.
        Column(verticalArrangement = Arrangement.spacedBy(HxSpace.sm)) {
            HxRowGroup {
                HxToggleRow(
                    title = text(SettingsCopy.killSwitch),
                    subtitle = text(SettingsCopy.killSwitchSub),
                    leadingIcon = HxIcons.lock,
                    checked = state.killSwitch,
                    onCheckedChange = actions.onKillSwitch,
                    testTag = "settings_kill_switch",
                )
                // This note shows whatever the kill switch is set to, unlike the caution note
                // below.
                Text(
                    text(SettingsV3Copy.killSwitchDesktopNote),
                    style = Hx.type.bodySmall,
                    color = Hx.colors.textMuted,
                    modifier = Modifier
                        .padding(horizontal = HxSpace.md, vertical = HxSpace.sm)
                        .testTag("settings_kill_switch_note"),
                )
                // Extra warning shown only while just the listed sites run through the tunnel.
                if (state.onlyListedRuns) {
                    // The caution colour and the bottom-only padding let this note sit directly
                    // under the desktop note.
                    Text(
                        text(SiteRulesCopy.killSwitchOnlyNote),
                        style = Hx.type.bodySmall,
                        color = Hx.colors.caution,
                        modifier = Modifier
                            .padding(start = HxSpace.md, end = HxSpace.md, bottom = HxSpace.sm)
                            .testTag("settings_kill_switch_only_note"),
                    )
                }
                // Dividers separate rows within the same group; the groups themselves are
                // separated by the column spacing.
                RowDivider()
                HxListRow(
                    title = text(SettingsCopy.splitTunnel),
                    subtitle = if (state.excludedAppCount > 0) {
                        text(SettingsCopy.splitTunnelCount.with("n" to state.excludedAppCount))
                    } else {
                        text(SettingsCopy.splitTunnelNone)
                    },
                    leadingIcon = HxIcons.apps,
                    showChevron = true,
                    onClick = actions.onOpenSplitTunnel,
                    testTag = "settings_split_tunnel",
                )
                RowDivider()
                // One flag, siteRulesRemotelyOff, drives the subtitle text, hides the chevron and
                // passes enabled as false, so a remotely disabled feature appears as a row that
                // can't be opened.
                HxListRow(
                    title = text(SiteRulesCopy.title),
                    subtitle = text(SiteRulesCopy.rowSubtitle(state.siteRules, state.siteRulesRemotelyOff)),
                    leadingIcon = HxIcons.splitRoute,
                    showChevron = !state.siteRulesRemotelyOff,
                    enabled = !state.siteRulesRemotelyOff,
                    onClick = actions.onOpenSiteRules,
                    testTag = "settings_site_rules",
                )
            }

            // The result may be null before any run; the run callback is passed in every case.
            DiagnosticsCard(state.diagnostics, actions.onRunDiagnostics)

            HxRowGroup {
                HxListRow(
                    title = text(SettingsV3Copy.moreAdvanced),
                    subtitle = if (state.experimentalOn) text(SettingsCopy.experimentalOnSub) else text(SettingsCopy.advancedSub),
                    // A caution-tinted well marks experimental features as switched on.
                    trailing = {
                        if (state.experimentalOn) {
                            // The same experimentalOn flag also picks the subtitle above, so the
                            // text and the icon always agree.
                            HxIconWell(
                                icon = HxIcons.experimental,
                                tint = Hx.colors.caution,
                                background = Hx.colors.cautionSoft,
                                modifier = Modifier.testTag("settings_experimental_on"),
                            )
                        } else {
                            HxIconWell(HxIcons.tune)
                        }
                    },
                    showChevron = true,
                    onClick = actions.onOpenAdvanced,
                    testTag = "settings_advanced",
                )
                RowDivider()
                HxListRow(
                    title = text(BugReportCopy.title),
                    subtitle = text(BugReportCopy.entrySub),
                    leadingIcon = HxIcons.bug,
                    showChevron = true,
                    onClick = actions.onReportProblem,
                    testTag = "settings_report_problem",
                )
            }
        }
    }
}

/**
 * The diagnostics card: a run button, and the per-check lines once a result exists.
 */
@Composable
private fun DiagnosticsCard(
    result: DiagnosticsResult?,
    onRun: () -> Unit,
) {
    // The test tag covers the whole card, including the check lines once they appear.
    HxRowGroup(modifier = Modifier.testTag("settings_diagnostics")) {
        Column(
            modifier = Modifier.padding(HxSpace.md),
            verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(HxSpace.md)) {
                HxIconWell(HxIcons.speed)
                // weight(1f) gives the title column all the width the icon and button leave, which
                // pushes the button to the end of the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(text(SettingsCopy.diagnostics), style = Hx.type.title, color = Hx.colors.textStrong)
                    Text(text(SettingsV3Copy.diagnosticsSub), style = Hx.type.bodySmall, color = Hx.colors.textMuted)
                }
                HxButton(
                    text = text(SettingsV3Copy.runCheck),
                    onClick = onRun,
                    style = HxButtonStyle.Tonal,
                    size = HxButtonSize.Small,
                    testTag = "settings_diagnostics_run",
                )
            }

            // While the result is null, the card shows only the header row with its run button.
            if (result != null) {
                // The four checks always appear in this fixed order; each name string becomes that
                // row's test tag through SettingsV3Tags.check.
                CheckLine("phone", SettingsV3Copy.checkPhone, result.phone)
                CheckLine("operator", SettingsV3Copy.checkOperator, result.operator)
                CheckLine("subscription", SettingsV3Copy.checkSubscription, result.subscription)
                CheckLine("exit", SettingsV3Copy.checkExit, result.exit)

                // allWorking sets both the summary text and its colour, so a fully passing run
                // shows the allWorking text in the verified colour, and any other run shows the
                // diagnostics note in faint text.
                Text(
                    text = text(if (result.allWorking) SettingsV3Copy.allWorking else SettingsV3Copy.diagnosticsNote),
                    style = Hx.type.caption,
                    color = if (result.allWorking) Hx.colors.verified else Hx.colors.textFaint,
                )
            }
        }
    }
}

/**
 * Draws one diagnostics check as a row: a status dot, the check's label, which takes the free
 * width, and a result word at the end.
 */
@Composable
private fun CheckLine(name: String, label: Copy, result: CheckResult) {
    Row(
        modifier = Modifier.fillMaxWidth().testTag(SettingsV3Tags.check(name)),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot and the result word both take their colour from result.tone, so they always
        // match.
        HxStatusDot(result.tone)
        Text(text(label), style = Hx.type.body, color = Hx.colors.text, modifier = Modifier.weight(1f))
        Text(text(result.word), style = Hx.type.label, color = Hx.colors.tone(result.tone))
    }
}
