/*
 * Renders the Advanced settings screen from an AdvancedUiState snapshot and sends every user
 * choice to a callback on AdvancedActions, so it keeps no settings values of its own. The
 * top-level composable builds an intro banner and up to three sections. Each of these takes an
 * entrance index from one shared clock, so they appear in order from 0 to 3. Private helpers draw
 * the copy-bundle icon well, the connection-test row with its result panel, and the Final Mask
 * group, which is composed only when the state reports it available. Copy is localized through
 * text(), or through resolve() with a language read once per composable.
 */
package com.veldario.vpn.ui.settings

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.veldario.vpn.core.model.FinalMaskMode
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxListRow
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxSegmented
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.HxToggleRow
import com.veldario.vpn.ui.design.hxToneSurface
import com.veldario.vpn.ui.design.feed
import com.veldario.vpn.ui.design.insights
import com.veldario.vpn.ui.design.mask
import com.veldario.vpn.ui.design.routeCheck

/**
 * The Advanced settings screen:
 *  - a short intro,
 *  - **Network** (QUIC + Mux controls),
 *  - **Diagnostics** (report, connection test, copyable bundle),
 *  - **Experimental** (Final Mask, only when available).
 */
@Composable
fun AdvancedSettingsScreen(
    state: AdvancedUiState,
    actions: AdvancedActions,
    modifier: Modifier = Modifier,
) {
    // Every entrance offset is measured against this one clock, so the index given to each block
    // (0 for the banner, then 1 to 3 for the sections) sets the order in which they appear.
    val clock = rememberEntranceClock()
    // The segmented label lambdas below resolve their copy with this captured language rather than
    // calling text() inside them.
    val lang = currentLanguage
    HxScreen(
        title = SettingsCopy.advanced.text(),
        testTag = "screen_advanced",
        onBack = actions.onBack,
        backLabel = AppCopy.back.text(),
        modifier = modifier,
    ) {
        // Entrance index 0 makes the banner the first block to appear, ahead of all sections.
        HxBanner(
            title = SettingsCopy.advancedIntroTitle.text(),
            message = SettingsCopy.advancedIntroSub.text(),
            tone = HxTone.Idle,
            icon = HxIcons.tune,
            testTag = "advanced_intro",
            modifier = Modifier.entrance(clock, 0),
        )

        // ---- Network ----
        SettingsSection(SettingsCopy.network.text(), clock, 1) {
            HxRowGroup {
                // The QUIC control is built by hand here, with a header row above a segmented
                // picker, instead of as a single list row.
                Column(
                    Modifier.padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
                    verticalArrangement = Arrangement.spacedBy(HxSpace.md),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
                    ) {
                        HxIconWell(HxIcons.bolt)
                        Column(Modifier.weight(1f)) {
                            Text(
                                SettingsCopy.quic.text(),
                                style = Hx.type.title,
                                color = Hx.colors.textStrong,
                            )
                            Text(
                                SettingsCopy.quicSub.text(),
                                style = Hx.type.bodySmall,
                                color = Hx.colors.textMuted,
                            )
                        }
                    }
                    // Options are plain strings, so state.quicMode must equal one of them for a
                    // segment to show as selected. The label mapping treats anything other than
                    // "on" or "off" as auto. For example, "auto" gets quicAuto, and so would an
                    // unexpected value.
                    HxSegmented(
                        options = listOf("auto", "on", "off"),
                        selected = state.quicMode,
                        onSelect = actions.onQuicMode,
                        label = {
                            when (it) {
                                "on" -> SettingsCopy.quicOn
                                "off" -> SettingsCopy.quicOff
                                else -> SettingsCopy.quicAuto
                            }.resolve(lang)
                        },
                        testTag = "settings_quic",
                        optionTestTag = { "settings_quic_$it" },
                    )
                }
                // Separates the custom QUIC block from the Mux toggle inside the same row group.
                RowDivider()
                HxToggleRow(
                    title = SettingsCopy.mux.text(),
                    subtitle = SettingsCopy.muxSub.text(),
                    checked = state.feedMux,
                    onCheckedChange = actions.onFeedMux,
                    leadingIcon = HxIcons.feed,
                    testTag = "settings_mux",
                )
            }
        }

        // ---- Diagnostics ----
        SettingsSection(SettingsCopy.diagnostics.text(), clock, 2) {
            HxRowGroup {
                HxListRow(
                    title = SettingsCopy.report.text(),
                    subtitle = SettingsCopy.reportSub.text(),
                    leadingIcon = HxIcons.insights,
                    showChevron = true,
                    onClick = actions.onOpenReport,
                    testTag = "advanced_report",
                )
                RowDivider()
                // The whole actions object is passed because the row needs both onRouteCheck and
                // onUseFasterRoute.
                RouteCheckRow(state.routeCheck, actions)
                RowDivider()
                // While state.bundleCopied is true, the subtitle switches to the copied
                // confirmation and the leading well morphs. Both go back only when the state
                // clears the flag.
                HxListRow(
                    title = SettingsCopy.bundle.text(),
                    subtitle = if (state.bundleCopied) SettingsCopy.bundleCopied.text() else SettingsCopy.bundleSub.text(),
                    leading = { CopyWell(copied = state.bundleCopied) },
                    onClick = actions.onCopyBundle,
                    testTag = "advanced_bundle",
                )
            }
        }

        // ---- Experimental ----
        if (state.finalMaskAvailable) {
            // When finalMaskAvailable is false, this section, its header and its caution icon are
            // not composed at all, and no group is built.
            SettingsSection(
                SettingsCopy.experimental.text(),
                clock,
                3,
                trailing = { Icon(HxIcons.warning, null, Modifier.size(HxSize.iconSmall), tint = Hx.colors.caution) },
            ) {
                ExperimentalGroup(state, actions)
            }
        }
    }
}

/** The leading well of the bundle copy row; morphs its icon once copied. */
@Composable
private fun CopyWell(copied: Boolean) {
    val colors = Hx.colors
    // The well's tone goes from Working to Verified once copied. The icon tint stays accent in
    // both cases, and only the icon shape morphs.
    Box(
        modifier = Modifier
            .size(HxSize.leadingTile)
            .hxToneSurface(if (copied) HxTone.Verified else HxTone.Working, HxShapes.chip),
        contentAlignment = Alignment.Center,
    ) {
        CopyMorphIcon(copied = copied, tint = colors.accent)
    }
}

/** The connection test row, with its result panel. */
@Composable
private fun RouteCheckRow(check: RouteCheckUi, actions: AdvancedActions) {
    val colors = Hx.colors
    // The motion policy is read here because the transitionSpec lambda below needs it, and that
    // lambda runs outside this composable scope.
    val policy = Hx.motion
    Column(Modifier.fillMaxWidth()) {
        // Compares by equality with the Running object, so only that exact state counts as busy.
        val running = check == RouteCheckUi.Running
        // Result and any other state fall through to the default subtitle, and the outcome is
        // shown in the panel below.
        val subtitle = when (check) {
            RouteCheckUi.Running -> SettingsCopy.routeCheckRunning.text()
            RouteCheckUi.Blocked -> SettingsCopy.routeCheckBlocked.text()
            RouteCheckUi.NoService -> SettingsCopy.routeCheckNoService.text()
            else -> SettingsCopy.routeCheckSub.text()
        }
        // Blocked and NoService disable the row outright. While Running, the row stays enabled but
        // onClick is null, so a tap cannot start a second test. For example, with Running, enabled
        // is true and onClick is null. With a Result, both are active.
        HxListRow(
            title = SettingsCopy.routeCheck.text(),
            subtitle = subtitle,
            leadingIcon = HxIcons.routeCheck,
            trailing = {
                // Spinner while the test runs, refresh icon otherwise; the swap follows the motion policy.
                AnimatedContent(
                    targetState = running,
                    transitionSpec = { VeldarioMotion.statusSwap(policy) },
                    label = "routeCheckBusy",
                ) { busy ->
                    if (busy) {
                        CircularProgressIndicator(
                            Modifier.size(HxSize.iconMedium),
                            strokeWidth = HxSpace.xxs,
                            color = colors.accent,
                        )
                    } else {
                        Icon(
                            HxIcons.refresh,
                            null,
                            Modifier.size(HxSize.iconMedium),
                            tint = colors.textFaint,
                        )
                    }
                }
            },
            enabled = check != RouteCheckUi.Blocked && check != RouteCheckUi.NoService,
            onClick = actions.onRouteCheck.takeIf { !running },
            testTag = "advanced_route_check",
        )
        // The panel is visible only for a Result. The safe cast inside composes its contents only
        // when check really is a Result, so the result fields are never read from another state.
        AnimatedVisibility(
            visible = check is RouteCheckUi.Result,
            enter = revealEnter(),
            exit = revealExit(),
        ) {
            (check as? RouteCheckUi.Result)?.let { result ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = HxSpace.md, end = HxSpace.md, bottom = HxSpace.sm)
                        .hxToneSurface(result.tone, HxShapes.control)
                        .padding(HxSpace.md)
                        .testTag("advanced_route_check_result")
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
                ) {
                    // The main outcome text. The panel's polite live region lets accessibility
                    // services announce it without interrupting.
                    Text(
                        result.message.text(),
                        style = Hx.type.bodySmall,
                        color = colors.text,
                    )
                    // Technical detail, shown only when one was reported.
                    result.technicalName?.let { technical ->
                        Text(
                            HxFormat.ltr(technical),
                            style = Hx.type.caption,
                            color = colors.textMuted,
                            maxLines = 1,
                        )
                    }
                    // One-tap switch to the suggested route.
                    result.fixSubscriptionId?.let { fixId ->
                        val name = result.fixName ?: SettingsCopy.routeCheckFasterRoute
                        // Fills the "name" placeholder with fixName, or with the generic
                        // faster-route copy when fixName is null. The tap sends the captured
                        // fixId, not whatever the state holds later.
                        HxButton(
                            text = SettingsCopy.routeCheckUse.with("name" to name).text(),
                            onClick = { actions.onUseFasterRoute(fixId) },
                            style = HxButtonStyle.Tonal,
                            size = HxButtonSize.Small,
                            leadingIcon = HxIcons.bolt,
                            testTag = "advanced_route_check_fix",
                        )
                    }
                }
            }
        }
    }
}

/** The Final Mask group: note, toggle, mode picker and the opt-in unsafe toggle. */
@Composable
private fun ExperimentalGroup(state: AdvancedUiState, actions: AdvancedActions) {
    val colors = Hx.colors
    val lang = currentLanguage
    // A hairline border in the caution color at 32% alpha sets this group apart from the other row
    // groups on the screen.
    HxRowGroup(
        modifier = Modifier.border(
            HxSize.hairline,
            colors.caution.copy(alpha = 0.32f),
            HxShapes.card,
        ),
        testTag = "advanced_experimental",
    ) {
        // Warning note row. The weighted text takes the width left after the small icon.
        Row(
            Modifier.padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        ) {
            Icon(
                HxIcons.warning,
                null,
                Modifier.size(HxSize.iconSmall),
                tint = colors.caution,
            )
            Text(
                SettingsCopy.experimentalNote.text(),
                style = Hx.type.caption,
                color = colors.textMuted,
                modifier = Modifier.weight(1f),
            )
        }
        // The master toggle. Turning it on reveals the mode picker and the unsafe option below.
        HxToggleRow(
            title = SettingsCopy.finalMask.text(),
            subtitle = SettingsCopy.finalMaskSub.text(),
            checked = state.finalMaskEnabled,
            onCheckedChange = actions.onFinalMaskEnabled,
            leadingIcon = HxIcons.mask,
            testTag = "settings_finalmask",
        )
        // The mode picker, the unsafe toggle and the risk tag are composed only while
        // finalMaskEnabled is true, and they animate in and out with the shared reveal
        // transitions.
        AnimatedVisibility(
            visible = state.finalMaskEnabled,
            enter = revealEnter(),
            exit = revealExit(),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(HxSpace.xs)) {
                // Final Mask mode picker with a caption for the selected mode.
                Column(
                    Modifier.padding(horizontal = HxSpace.md, vertical = HxSpace.xs),
                    verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
                ) {
                    Text(
                        SettingsCopy.finalMaskModeTitle.text(),
                        style = Hx.type.caption,
                        color = colors.textMuted,
                    )
                    // Options come from FinalMaskMode.entries, so segment order follows the enum's
                    // declaration order. Both when blocks are exhaustive without an else, so a new
                    // enum constant will not compile until it has a label and a caption here.
                    HxSegmented(
                        options = FinalMaskMode.entries,
                        selected = state.finalMaskMode,
                        onSelect = actions.onFinalMaskMode,
                        label = {
                            when (it) {
                                FinalMaskMode.Smart -> SettingsCopy.finalMaskSmart
                                FinalMaskMode.Control -> SettingsCopy.finalMaskControl
                                FinalMaskMode.FinalMask -> SettingsCopy.finalMaskAlways
                            }.resolve(lang)
                        },
                        testTag = "settings_finalmask_mode",
                    )
                    // The caption follows the selected mode. For example, Control shows
                    // finalMaskControlSub, and FinalMask shows finalMaskAlwaysSub.
                    Text(
                        when (state.finalMaskMode) {
                            FinalMaskMode.Smart -> SettingsCopy.finalMaskSmartSub
                            FinalMaskMode.Control -> SettingsCopy.finalMaskControlSub
                            FinalMaskMode.FinalMask -> SettingsCopy.finalMaskAlwaysSub
                        }.resolve(lang),
                        style = Hx.type.caption,
                        color = colors.textMuted,
                        modifier = Modifier.testTag("settings_finalmask_mode_sub"),
                    )
                }
                // Divides the mode picker from the separately gated unsafe option.
                RowDivider()
                // The riskiest option stays behind its own opt-in toggle.
                HxToggleRow(
                    title = SettingsCopy.finalMaskUnsafe.text(),
                    subtitle = SettingsCopy.finalMaskUnsafeSub.text(),
                    checked = state.finalMaskUnsafeTls,
                    onCheckedChange = actions.onFinalMaskUnsafeTls,
                    leadingIcon = HxIcons.warning,
                    testTag = "settings_finalmask_unsafe",
                )
                // The start inset adds md, the leading-tile width and md again, which indents the
                // tag by one leading tile plus two md gaps. The Alert tone and warning icon mark
                // the option above as risky.
                HxTag(
                    SettingsCopy.risky.text(),
                    Modifier.padding(
                        start = HxSpace.md + HxSize.leadingTile + HxSpace.md,
                        bottom = HxSpace.xs,
                    ),
                    HxIcons.warning,
                    HxTone.Alert,
                )
            }
        }
        // Scope and fallback copy are joined with one space into a single caption. It sits outside
        // the animated block, so it shows whether Final Mask is on or off.
        Text(
            SettingsCopy.finalMaskScope.text() + " " + SettingsCopy.finalMaskFallback.text(),
            style = Hx.type.caption,
            color = colors.textFaint,
            modifier = Modifier
                .padding(horizontal = HxSpace.md, vertical = HxSpace.sm)
                .testTag("settings_finalmask_scope"),
        )
    }
}
