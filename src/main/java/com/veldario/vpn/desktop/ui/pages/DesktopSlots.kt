/*
 * Wires the desktop Connect page and a Windows settings pane to the shared view model and
 * navigator, and maps connect-failure actions to desktop handling. DesktopConnectSlot gathers
 * state from the view model, global flows, fetched route stats and recorded session samples, folds
 * them into one connect UI state, and hands it to ConnectPage with a remembered bundle of
 * callbacks that route back into the view model and navigator. The share sheet is driven by a
 * single `sharing` state that one callback sets and the sheet's dismiss clears.
 * DesktopSettingsPane renders toggles that read DesktopPreferences flows and write through its
 * setters, and onDesktopFailureAction is reached through the connect page's failure callback.
 */
package com.veldario.vpn.desktop.ui.pages

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.veldario.vpn.core.bugreport.BugCategory
import com.veldario.vpn.core.cache.ConfigHealthStat
import com.veldario.vpn.core.telemetry.ProblemSignals
import com.veldario.vpn.core.vpn.ConnectFailureAction
import com.veldario.vpn.desktop.DesktopPreferences
import com.veldario.vpn.desktop.ui.DesktopCopy
import com.veldario.vpn.platform.Clipboard
import com.veldario.vpn.platform.DesktopNotifier
import com.veldario.vpn.platform.LocalContext
import com.veldario.vpn.ui.account.PendingRemovals
import com.veldario.vpn.ui.account.applyPendingRemovals
import com.veldario.vpn.ui.account.useSubscription
import com.veldario.vpn.ui.bugreport.openBugReport
import com.veldario.vpn.ui.bugreport.suggestedCategory
import com.veldario.vpn.ui.connect.ConnectActions
import com.veldario.vpn.ui.connect.ProblemCopy
import com.veldario.vpn.ui.connect.SessionRecorder
import com.veldario.vpn.ui.connect.connectSmartChoice
import com.veldario.vpn.ui.connect.connectUiState
import com.veldario.vpn.ui.connect.connectV3Facts
import com.veldario.vpn.ui.connect.dialedCountry
import com.veldario.vpn.ui.connect.onBannerAction
import com.veldario.vpn.ui.connect.onBannerDismiss
import com.veldario.vpn.ui.connect.onBannerShown
import com.veldario.vpn.ui.connect.withV3
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxToggleRow
import com.veldario.vpn.ui.locations.ConfigShareSheetHost
import com.veldario.vpn.ui.locations.connectLocation
import com.veldario.vpn.ui.locations.locationsRenewTarget
import com.veldario.vpn.ui.locations.locationsUiState
import com.veldario.vpn.ui.settings.SiteRulesCopy
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.AppEvent
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.SiteRulesSettings
import com.veldario.vpn.ui.shell.SystemAction
import com.veldario.vpn.ui.shell.bestLocationState
import com.veldario.vpn.ui.shell.connectFailure
import com.veldario.vpn.ui.shell.connectionStatus
import com.veldario.vpn.ui.shell.perform
import com.veldario.vpn.ui.shell.refreshSubscription
import com.veldario.vpn.ui.shell.siteRulesRemotelyOff
import com.veldario.vpn.ui.shell.siteRulesSettings
import com.veldario.vpn.ui.shell.tryBestAfterFailure
import com.veldario.vpn.ui.supportinbox.SupportInboxCopy

// Desktop slots: the Connect page wiring and the Windows settings pane.

@Composable
fun DesktopConnectSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    // Keyed on vm, so session samples survive recomposition and a different view model gets its
    // own recorder.
    val recorder = remember(vm) { SessionRecorder.of(vm) }
    val best by bestLocationState.collectAsState()

    // Id of the subscription whose config is being shared; null hides the sheet.
    var sharing by remember { mutableStateOf<String?>(null) }
    // The dismiss lambda resets `sharing` to null; only onShareServer below sets it, to the
    // selected subscription's id.
    ConfigShareSheetHost(sharing, vm) { sharing = null }

    // Deferred subscription removals: initialised per context, applied once the
    // dashboard has loaded.
    val context = LocalContext.current
    // The result of init is discarded; remember is used only so init runs once per context rather
    // than on every recomposition.
    remember(context) { PendingRemovals.init(context) }
    val loaded = vm.uiState != null
    // The effect restarts only when `loaded` changes, so removals apply when the dashboard goes
    // from null to loaded, and again if it is ever cleared and reloaded.
    LaunchedEffect(loaded) {
        if (loaded) vm.applyPendingRemovals()
    }

    // Route health stats, refetched when the subscriptions or the VPN phase
    // change; a failed fetch falls back to an empty map.
    val stats by produceState(
        initialValue = emptyMap<String, ConfigHealthStat>(),
        vm.uiState?.subscriptions,
        vm.vpnStatus.phase,
    ) {
        // produceState keeps its state between restarts, so the previous map stays visible until
        // the new fetch completes.
        value = runCatching { vm.routeStatsSource() }.getOrDefault(emptyMap())
    }
    val locations = vm.locationsUiState(stats, true)
    val lang = currentLanguage
    // The quick list: favourites first, then recents not already among them,
    // restricted to rows that have detail.
    val dialQuickLocations: List<QuickLocation> = remember(locations, lang) {
        // Favourites depend on the language, which is why `lang` is a key of this remember.
        val favourites = locations.favouritesIn(lang)
        // Recents are deduplicated by key; with favourites A, B and recents B, C the merged list
        // is A, B, C.
        val recents = locations.recents.filterNot { recent -> favourites.any { it.key == recent.key } }
        (favourites + recents).filter { it.hasDetail }.map {
            QuickLocation(key = it.key, countryCode = it.countryCode, name = it.name,
                current = it.link.active, available = it.available)
        }
    }
    // Facts are computed from the current locations and the country code of the best-location
    // state.
    val uiFacts = connectV3Facts(locations, best.countryCode)
    // Download throughput of the recorded session samples.
    val samples = recorder.samples.map { sample -> sample.downBytesPerSecond }
    // Site rules settings plus the remote switch feed both the dial state and
    // the site-routing sub-line.
    val siteRulesFlow = remember(vm) { vm.siteRulesSettings }
    // Until the first emission the dial and summary treat site rules as OFF.
    val siteRules by siteRulesFlow.collectAsState(initial = SiteRulesSettings.OFF)
    // effectiveMode combines the local setting with the remote switch before it reaches the dial
    // state.
    val uiState = vm.connectUiState(
        siteRulesMode = siteRules.effectiveMode(vm.siteRulesRemotelyOff),
    ).withV3(
        best,
        vm.connectFailure(),
        uiFacts,
        vm.dialedCountry(),
        samples,
    )
    // Cleared through ProblemSignals.dismiss from either problem callback below, which removes the
    // problem from the page.
    val problem by ProblemSignals.active.collectAsState()
    val siteRulesSummary = SiteRulesCopy.activeSummary(siteRules, vm.siteRulesRemotelyOff)
    // Built once per vm and nav, so the lambdas must read live state when invoked; `stats` and
    // `sharing` are delegated locals, which gives them their current values at call time.
    val actions = remember(vm, nav) {
        ConnectPageActions(
            connect = ConnectActions(
                onAction = { vm.perform(it, nav) },
                onOpenLocations = { nav.go(AppDestination.Locations) },
                onSmartChoice = { vm.connectSmartChoice() },
                onOpenReport = { nav.go(AppDestination.Report) },
                onOpenNotifications = { nav.go(AppDestination.Notifications) },
                onOpenService = { nav.go(AppDestination.Subscriptions) },
                onBannerAction = { vm.onBannerAction(it, nav) },
                onBannerDismiss = vm::onBannerDismiss,
                onBannerShown = vm::onBannerShown,
                onShareServer = { sharing = vm.selectedSubscription?.id },
                onOpenUpdate = { nav.go(AppDestination.Update) },
                onFailureAction = { vm.onDesktopFailureAction(it, nav) },
                onCopyExitIp = { ip ->
                    // Confirm with a snackbar only when the clipboard write succeeded.
                    if (Clipboard.writeText(ip)) {
                        // showSnackbar suspends, so it runs on the view model's scope, with the
                        // text resolved in the current language.
                        vm.launch { vm.snackbarHostState.showSnackbar(AppCopy.copied.resolve(vm.language)) }
                    }
                },
            ),
            onQuickLocation = { quick ->
                // Re-derive the current row by key and connect through it.
                vm.locationsUiState(stats, true).locations.firstOrNull { it.key == quick.key }?.let { vm.connectLocation(it) }
            },
            onRenew = { keyId -> nav.go(AppDestination.RenewHandoff(keyId)) },
            onReportProblem = { vm.openBugReport(nav, suggestedCategory(vm.connectionStatus().state)) },
            onSwitchAccount = { keyId -> vm.useSubscription(keyId) },
            onProblemReport = { p ->
                ProblemSignals.dismiss()
                vm.openBugReport(nav, ProblemCopy.category(p.kind), ProblemCopy.prefill(p.kind, p.detail).resolve(vm.language))
            },
            onProblemDismiss = { ProblemSignals.dismiss() },
            // Refreshes the subscription with the given id, if it is still listed.
            onCheckAgain = { keyId ->
                vm.dashboard?.subscriptions?.firstOrNull { it.id == keyId }?.let { vm.refreshSubscription(it) }
            },
            onPaymentProblem = {
                vm.openBugReport(nav, BugCategory.Payment, ProblemCopy.paymentPrefill.resolve(vm.language))
            },
            onOpenSiteRules = { nav.go(AppDestination.SiteRules) },
        )
    }
    // The problem banner and site-routing summary are passed separately from the connect UI state.
    ConnectPage(uiState, dialQuickLocations, actions, problem = problem, siteRules = siteRulesSummary)
}

/**
 * Windows settings: general, connection and notification toggles backed by
 * [DesktopPreferences].
 */
@Composable
fun DesktopSettingsPane(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    val context = LocalContext.current
    // Preferences are looked up once per context; each collected flow below drives one toggle's
    // checked state.
    val prefs = remember(context) { DesktopPreferences.get(context) }
    val startWithWindows by prefs.startWithWindows.collectAsState()
    val connectOnStart by prefs.connectOnStart.collectAsState()
    val closeToTray by prefs.closeToTray.collectAsState()
    val allowLan by prefs.allowLan.collectAsState()
    val muted by prefs.muted.collectAsState()

    // The title is a fixed literal, and back navigation goes straight to the navigator.
    HxScreen(
        title = "Windows",
        testTag = "desktop_settings_windows",
        onBack = nav::back,
    ) {
        HxSectionHeader(text(DesktopCopy.settingsGeneral))
        HxRowGroup {
            // Toggles do not hold local state: the setter updates the preference, and the
            // collected flow emits the new value back into `checked`.
            HxToggleRow(
                title = text(DesktopCopy.startWithWindows),
                checked = startWithWindows,
                onCheckedChange = { prefs.setStartWithWindows(it) },
                subtitle = text(DesktopCopy.startWithWindowsHint),
                leadingIcon = HxIcons.play,
                testTag = "desktop_start_with_windows",
            )
            HxToggleRow(
                title = text(DesktopCopy.connectOnStart),
                checked = connectOnStart,
                onCheckedChange = { prefs.setConnectOnStart(it) },
                subtitle = text(DesktopCopy.connectOnStartHint),
                leadingIcon = HxIcons.connect,
                testTag = "desktop_connect_on_start",
            )
            HxToggleRow(
                title = text(DesktopCopy.closeToTray),
                checked = closeToTray,
                onCheckedChange = { prefs.setCloseToTray(it) },
                subtitle = text(DesktopCopy.closeToTrayHint),
                leadingIcon = HxIcons.close,
                testTag = "desktop_close_to_tray",
            )
        }

        HxSectionHeader(text(DesktopCopy.settingsConnection))
        HxRowGroup {
            HxToggleRow(
                title = text(DesktopCopy.allowLan),
                checked = allowLan,
                onCheckedChange = { prefs.setAllowLan(it) },
                subtitle = text(DesktopCopy.allowLanHint),
                leadingIcon = HxIcons.lock,
                testTag = "desktop_allow_lan",
            )
        }

        // One toggle per notification kind; a toggle is on while its kind is
        // not in the muted set.
        HxSectionHeader(text(DesktopCopy.notificationsSection))
        HxRowGroup {
            // The Support row is labelled with the support inbox channel name, while the other
            // rows use desktop copy.
            listOf(
                DesktopNotifier.Kind.Connection to DesktopCopy.notifyConnection,
                DesktopNotifier.Kind.Service to DesktopCopy.notifyService,
                DesktopNotifier.Kind.Support to SupportInboxCopy.channelName,
                DesktopNotifier.Kind.Announcement to DesktopCopy.notifyAnnouncements,
                DesktopNotifier.Kind.Update to DesktopCopy.notifyUpdates,
                DesktopNotifier.Kind.Promo to DesktopCopy.notifyPromo,
            ).forEach { (kind, label) ->
                HxToggleRow(
                    title = text(label),
                    checked = kind !in muted,
                    onCheckedChange = { prefs.setMuted(kind, muted = !it) },
                    testTag = "desktop_notify_${kind.name.lowercase()}",
                )
            }
        }

        // Trailing space below the last group.
        Spacer(Modifier.height(HxSpace.xl))
    }
}

/**
 * Maps a connect-failure screen action to its desktop handling.
 */
fun VeldarioAppViewModel.onDesktopFailureAction(action: ConnectFailureAction, nav: ShellNavigator) {
    // A statement-level when over the enum, with one branch per action value.
    when (action) {
        // Retries via the best-location path after a failed connect.
        ConnectFailureAction.TryBest -> tryBestAfterFailure()
        // Renewal opens the handoff for the key chosen by locationsRenewTarget, not for the
        // subscription that failed.
        ConnectFailureAction.Renew -> nav.go(AppDestination.RenewHandoff(locationsRenewTarget()))
        // Emits an event asking for the system network settings rather than navigating inside the
        // app.
        ConnectFailureAction.CheckConnection -> emit(AppEvent.OpenSystemSettings(SystemAction.NetworkSettings))
        // Same report path as the connect page's onReportProblem, with the category suggested from
        // the current connection state.
        ConnectFailureAction.Report -> openBugReport(nav, suggestedCategory(connectionStatus().state))
    }
}
