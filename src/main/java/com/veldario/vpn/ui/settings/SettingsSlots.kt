/*
 * Connects the settings, excluded-apps and advanced-settings routes to their screens. Each slot
 * composable builds a UI state object from the view model and maps screen actions to view model
 * setters, events or navigator calls. Diagnostics and the route check run only on demand.
 * diagnosticsFacts gathers connection facts when the user asks for them, while runRouteCheck
 * probes the local link and sibling routes off the main thread and routeCheckVerdict turns those
 * measurements into a result. The excluded-apps slot merges the installed-app catalog with stored
 * exclusions and programs picked by file, and applies unsaved changes when the slot leaves
 * composition.
 */
package com.veldario.vpn.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.cache.ConfigHealthStat
import com.veldario.vpn.core.model.FinalMaskMode
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.vpn.ConnectFailureKind
import com.veldario.vpn.core.vpn.LocalLinkReachability
import com.veldario.vpn.core.vpn.SiteRuleLists
import com.veldario.vpn.desktop.ui.DesktopCopy
import com.veldario.vpn.platform.Clipboard
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.FilePicker
import com.veldario.vpn.platform.LocalContext
import com.veldario.vpn.ui.account.accountRouteIds
import com.veldario.vpn.ui.account.inAccountScope
import com.veldario.vpn.ui.bugreport.openBugReport
import com.veldario.vpn.ui.components.uiSafeDisplayText
import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.locations.rememberRouteStats
import com.veldario.vpn.ui.model.LocationSummary
import com.veldario.vpn.ui.screens.BenchmarkUiState
import com.veldario.vpn.ui.screens.canStartVpn
import com.veldario.vpn.ui.screens.supportSafeBundle
import com.veldario.vpn.ui.screens.supportSiblingSubscriptions
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.AppEvent
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.SiteRulesSettings
import com.veldario.vpn.ui.shell.UiPreferences
import com.veldario.vpn.ui.shell.applyExcludedApps
import com.veldario.vpn.ui.shell.connectFailure
import com.veldario.vpn.ui.shell.connectionStatus
import com.veldario.vpn.ui.shell.siteRulesRemotelyOff
import com.veldario.vpn.ui.shell.siteRulesSettings
import com.veldario.vpn.ui.shell.optimizeForVideo
import com.veldario.vpn.ui.shell.selectedAccountEnded
import com.veldario.vpn.ui.shell.setAutomaticSwitch
import com.veldario.vpn.ui.shell.setFeedMux
import com.veldario.vpn.ui.shell.setFinalMaskEnabled
import com.veldario.vpn.ui.shell.setFinalMaskMode
import com.veldario.vpn.ui.shell.setFinalMaskUnsafeTls
import com.veldario.vpn.ui.shell.setIranSmartRouting
import com.veldario.vpn.ui.shell.setKillSwitch
import com.veldario.vpn.ui.shell.setQuicMode
import com.veldario.vpn.ui.shell.startSuggested
import com.veldario.vpn.ui.shell.toggleExcludedApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// How long a successful tunnel verification counts as recent: 6 hours.
private const val DIAG_RECENT_MS: Long = 6L * 60 * 60 * 1000

// Clipboard label for the copied support report.
internal val SAFE_REPORT_LABEL = "${AppBrand.current.nameEn} support report"

/**
 * The screen state is rebuilt on every recomposition from the view model, but the diagnostics
 * result lives only in this slot, so it is lost when the slot leaves composition.
 */
@Composable
fun SettingsSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    val appContext = LocalContext.current
    // Preferences are looked up once per context, and reduceMotion is collected as state so that
    // toggling it recomposes the screen.
    val uiPrefs = remember(appContext) { UiPreferences.get(appContext) }
    val reduceMotion by uiPrefs.reduceMotion.collectAsState()
    // The route stats are read inside the diagnostics action, so diagnostics use the stats held
    // when the button is pressed.
    val settingsStats by rememberRouteStats(vm)
    // Result of the last diagnostics run; null until the user runs it.
    var diagnostics by remember { mutableStateOf<DiagnosticsResult?>(null) }
    // Remembering the flow per view model keeps the same instance across recompositions, so
    // collectAsState does not restart collection; OFF is shown until the first value arrives.
    val siteRulesFlow = remember(vm) { vm.siteRulesSettings }
    val siteRules by siteRulesFlow.collectAsState(SiteRulesSettings.OFF)
    // settingsUiState supplies everything except the three fields overridden here with slot-held
    // or flow-collected values.
    SettingsScreen(
        state = vm.settingsUiState(reduceMotion).copy(
            diagnostics = diagnostics,
            siteRules = siteRules,
            siteRulesRemotelyOff = vm.siteRulesRemotelyOff,
        ),
        actions = SettingsActions(
            onBack = nav::back,
            onLanguage = { vm.setLanguage(it.tag) },
            onIranSmartRouting = { vm.setIranSmartRouting(it) },
            onAutomaticSwitch = { vm.setAutomaticSwitch(it) },
            onKillSwitch = { vm.setKillSwitch(it) },
            onOpenSplitTunnel = { nav.go(AppDestination.IranApps) },
            onOptimiseForVideo = { vm.optimizeForVideo() },
            onReduceMotion = uiPrefs::setReduceMotion,
            onOpenNotificationSettings = { vm.emit(AppEvent.OpenNotificationSettings) },
            onOpenAdvanced = { nav.go(AppDestination.AdvancedSettings) },
            onReportProblem = { vm.openBugReport(nav) },
            onRunDiagnostics = { diagnostics = DiagnosticsResult.of(vm.diagnosticsFacts(settingsStats.stats)) },
            onOpenSiteRules = { nav.go(AppDestination.SiteRules) },
        ),
    )
}

/**
 * Collects the facts the diagnostics check is built from: device connectivity,
 * the last connect failure, recent tunnel verifications in [stats], the account's
 * routes and the current connection state.
 */
internal fun VeldarioAppViewModel.diagnosticsFacts(
    stats: Map<String, ConfigHealthStat>,
    nowMillis: Long = System.currentTimeMillis(),
): DiagnosticsFacts {
    // When no failure is recorded, failure is null and the operatorBlocking, serverProblem and
    // failure-based subscriptionEnded checks are all false.
    val failure = connectFailure()
    val status = connectionStatus()
    // hasSubscription counts only subscriptions inside the current account scope, not every
    // subscription in uiState.
    val accountSubscriptions = inAccountScope(uiState?.subscriptions.orEmpty())
    // routeWorkedHere compares against a six-hour window: with nowMillis at 10 h and a
    // verification at 5 h, 5 h > 4 h holds and the route counts as recent. The subscription counts
    // as ended if the failure says so or if the selected account has ended at nowMillis, which
    // callers may pass to evaluate at a fixed time.
    return DiagnosticsFacts(
        phoneOnline = deviceOnline,
        operatorBlocking = failure?.kind == ConnectFailureKind.OperatorBlocking,
        routeWorkedHere = stats.values.any { it.lastTunVerifiedAt > nowMillis - DIAG_RECENT_MS },
        subscriptionEnded = failure?.kind == ConnectFailureKind.SubscriptionEnded ||
            selectedAccountEnded(nowMillis),
        hasSubscription = accountSubscriptions.isNotEmpty(),
        exitVerified = status.state == ConnectionState.Connected,
        serverProblem = failure?.kind == ConnectFailureKind.ServerProblem,
    )
}

/**
 * The list shown, the unsaved-change flag and the apply-on-leave effect below all depend on
 * vm.excludedApps being read fresh on each recomposition.
 */
@Composable
fun IranAppsSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    val appContext = LocalContext.current
    // The icon size in pixels is also a key of produceState, so a density change reloads the
    // catalog.
    val iconPx = with(LocalDensity.current) { HxSize.leadingTile.roundToPx() }
    var pickedApps by remember { mutableStateOf<List<IranAppEntry>>(emptyList()) }
    // Installed-app catalog; null while loading, empty if loading failed.
    val installedApps by produceState<List<IranAppEntry>?>(null, appContext, iconPx) {
        // runCatching turns any load failure into an empty list, so the screen leaves the loading
        // state and shows only the extra rows.
        value = runCatching { IranAppsCatalog.load(appContext, iconPx) }
            .getOrElse { emptyList() }
    }
    // Catalog entries use the stored exclusion key where one matches; picked or
    // excluded programs missing from the catalog are appended as extra rows.
    val apps = installedApps?.let { loaded ->
        val merged = loaded.map { entry ->
            val remembered = vm.excludedApps.firstOrNull {
                // Matching goes through IranAppsCatalog.sameProgram rather than plain string
                // equality.
                IranAppsCatalog.sameProgram(it, entry.packageName)
            }
            // Replacing packageName with the stored key makes toggles send back the exact string
            // vm.excludedApps holds.
            remembered?.let { entry.copy(packageName = it) } ?: entry
        }
        // Picked keys come first, so distinctBy keeps the picked spelling when a key differs from
        // a stored one only by case.
        val existingKeys = (pickedApps.map { it.packageName } + vm.excludedApps)
            .distinctBy { it.lowercase() }
        // Only keys that no catalog entry matches become extra rows.
        val orphans = existingKeys
            .filter { key -> merged.none { IranAppsCatalog.sameProgram(it.packageName, key) } }
            .map { key ->
                val picked = pickedApps.firstOrNull { it.packageName == key }
                // A picked entry keeps its own label and icon; any other key gets a label cut at
                // its last dot, so "tool.exe" becomes "tool" and a key without a dot is used
                // whole.
                if (picked != null) picked else IranAppEntry(
                    packageName = key,
                    label = key.substringBeforeLast('.', key),
                    icon = null,
                    recommended = IranAppsCatalog.isRecommended(key),
                )
            }
        // apps stays null until the catalog has loaded, even when there are exclusions to show.
        merged + orphans
    }
    // The snapshot is taken at first composition, so hasUnsaved turns false again if the user
    // toggles back to the original list.
    val savedSnapshot = remember { vm.excludedApps }
    var query by rememberSaveable { mutableStateOf("") }
    // onApply sets this flag before applying, so the dispose effect does not apply the same
    // changes a second time.
    var applied by remember { mutableStateOf(false) }
    val hasUnsaved = (vm.excludedApps != savedSnapshot) && !applied
    // rememberUpdatedState lets the dispose callback read the latest flag instead of the value
    // captured when the effect started.
    val currentUnsaved by rememberUpdatedState(hasUnsaved)
    // The Unit key starts the effect once, so its dispose runs only when the slot leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            // Leaving with unsaved exclusion changes still applies them.
            if (currentUnsaved) vm.applyExcludedApps()
        }
    }
    IranAppsScreen(
        state = IranAppsUiState(
            apps = apps,
            excluded = vm.excludedApps,
            query = query,
            changed = hasUnsaved,
            connected = vm.connectionStatus().state.isLive,
        ),
        actions = IranAppsActions(
            onBack = nav::back,
            onQuery = { query = it },
            onToggle = { packageName, excluded -> vm.toggleExcludedApp(packageName, excluded) },
            onApply = {
                applied = true
                vm.applyExcludedApps()
                nav.back()
            },
            onBrowse = {
                val picked = FilePicker.pickProgram(
                    title = DesktopCopy.pickProgramTitle.resolve(vm.language),
                )?.let { IranAppsCatalog.entryFor(it, iconPx) }
                if (picked != null) {
                    // Reuse the stored key when this program is already excluded.
                    val remembered = vm.excludedApps.firstOrNull {
                        // A picker result that is null, either cancelled or rejected by entryFor,
                        // changes nothing; otherwise it is matched against stored exclusions the
                        // same way as catalog entries.
                        IranAppsCatalog.sameProgram(it, picked.packageName)
                    }
                    // Keeping the stored key here lets the toggle below hit the existing entry
                    // instead of adding a second spelling.
                    val stored = remembered?.let { picked.copy(packageName = it) } ?: picked
                    // Any earlier pick of the same program is dropped first, so it appears once
                    // and moves to the end.
                    pickedApps = pickedApps
                        .filterNot { IranAppsCatalog.sameProgram(it.packageName, stored.packageName) }
                        .plus(stored)
                    // Adding a program also excludes it right away.
                    vm.toggleExcludedApp(stored.packageName, true)
                }
            },
        ),
    )
}

/**
 * The route check runs in this slot's coroutine scope, so leaving the screen cancels a check that
 * is still in progress.
 */
@Composable
fun AdvancedSettingsSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    val appContext = LocalContext.current
    val scope = rememberCoroutineScope()
    // check holds only Idle, Running or Result from user actions; NoService and Blocked are also
    // derived on each recomposition in shownCheck.
    var check by remember { mutableStateOf<RouteCheckUi>(RouteCheckUi.Idle) }
    // Zero means nothing was copied recently; any other value is the copy time and also restarts
    // the effect below.
    var bundleCopiedAt by remember { mutableStateOf(0L) }
    // The "copied" mark clears itself after a short delay.
    LaunchedEffect(bundleCopiedAt) {
        // Because the reset writes 0, the effect runs again but skips the delay. Copying twice
        // changes the key, so the hold restarts from the second copy.
        if (bundleCopiedAt > 0L) {
            delay(COPIED_HOLD_MS)
            bundleCopiedAt = 0L
        }
    }
    // This list covers all subscriptions; the route check narrows it to the target's account
    // further down.
    val subscriptions = vm.uiState?.subscriptions.orEmpty()
    val siteRulesFlow = remember(vm) { vm.siteRulesSettings }
    val siteRules by siteRulesFlow.collectAsState(SiteRulesSettings.OFF)
    // A running check or its result is shown as is; otherwise the idle state
    // reflects whether a check can start at all.
    val shownCheck = when {
        check !is RouteCheckUi.Running && check !is RouteCheckUi.Result -> when {
            // NoService takes precedence over Blocked when no subscription can start at all.
            subscriptions.none { canStartVpn(it) } -> RouteCheckUi.NoService
            // An idle check is also shown as Blocked while the benchmark gate is on.
            vm.benchmarkConnectedGate -> RouteCheckUi.Blocked
            else -> RouteCheckUi.Idle
        }
        else -> check
    }
    // bundleCopied is true only during the hold after a copy.
    AdvancedSettingsScreen(
        state = vm.advancedUiState(shownCheck, bundleCopiedAt > 0L),
        actions = AdvancedActions(
            onBack = nav::back,
            onQuicMode = { vm.setQuicMode(it) },
            onFeedMux = { vm.setFeedMux(it) },
            onFinalMaskEnabled = { vm.setFinalMaskEnabled(it) },
            onFinalMaskMode = { vm.setFinalMaskMode(it) },
            onFinalMaskUnsafeTls = { vm.setFinalMaskUnsafeTls(it) },
            onOpenReport = { nav.go(AppDestination.Report) },
            onRouteCheck = {
                val target = vm.selectedSubscription?.takeIf(::canStartVpn)
                    ?: subscriptions.firstOrNull(::canStartVpn)
                check = when {
                    // The target is the selected subscription if it can start, otherwise the first
                    // one that can; the same NoService and Blocked checks are repeated at tap
                    // time.
                    target == null -> RouteCheckUi.NoService
                    vm.benchmarkConnectedGate -> RouteCheckUi.Blocked
                    else -> RouteCheckUi.Running.also {
                        // Sibling routes are limited to the route ids of the target's account.
                        val accountIds = vm.accountRouteIds(target.id)
                        // The result is written back only if the slot is still composed, since
                        // leaving cancels the scope.
                        scope.launch {
                            check = runRouteCheck(target, subscriptions.filter { it.id in accountIds })
                        }
                    }
                }
            },
            onUseFasterRoute = { id ->
                subscriptions.firstOrNull { it.id == id }?.let { vm.startSuggested(it) }
                check = RouteCheckUi.Idle
                nav.go(AppDestination.Connect)
            },
            onCopyBundle = {
                copyPlainText(appContext, SAFE_REPORT_LABEL, vm.safeSupportReport(siteRules))
                bundleCopiedAt = System.currentTimeMillis()
            },
        ),
    )
}

/**
 * Builds the Settings screen state from the view model; diagnostics and site rules
 * are filled in by the slot.
 */
internal fun VeldarioAppViewModel.settingsUiState(reduceMotion: ReduceMotionChoice): SettingsUiState =
    SettingsUiState(
        language = language,
        iranSmartRouting = iranSmartRouting,
        automaticSwitch = automaticSwitchEnabled,
        killSwitch = killSwitchEnabled,
        excludedAppCount = excludedApps.size,
        reduceMotion = reduceMotion,
        notificationsBlocked = notificationPermissionBlocked,
        canOptimiseForVideo = !benchmarkConnectedGate,
        videoRunning = speedTest.state is BenchmarkUiState.Running,
        connected = connectionStatus().state.isLive,
        experimentalOn = finalMaskEnabled && finalMaskMode == FinalMaskMode.FinalMask,
    )

/**
 * Builds the Advanced settings screen state from the view model, the route check
 * shown by the slot and whether the support report was just copied.
 */
internal fun VeldarioAppViewModel.advancedUiState(
    routeCheck: RouteCheckUi,
    bundleCopied: Boolean,
): AdvancedUiState =
    AdvancedUiState(
        quicMode = quicMode,
        feedMux = feedMuxEnabled,
        finalMaskAvailable = true,
        finalMaskEnabled = finalMaskEnabled,
        finalMaskMode = finalMaskMode,
        finalMaskUnsafeTls = finalMaskUnsafeTls,
        routeCheck = routeCheck,
        bundleCopied = bundleCopied,
    )

/**
 * Support report for the selected subscription, or the first one when none is selected.
 */
internal fun VeldarioAppViewModel.safeSupportReport(siteRules: SiteRulesSettings? = null): String {
    // With nothing selected the report falls back to the first subscription, and to null when the
    // list is empty.
    val subs = uiState?.subscriptions.orEmpty()
    val sub = selectedSubscription ?: subs.firstOrNull()
    // Site rules are reported only as their effective mode and the list in use.
    val siteRulesLine = siteRules?.let {
        // The mode reported is the effective one, which takes the remote-off flag into account,
        // but the list is chosen by the configured mode.
        SiteRuleLists.reportLine(it.effectiveMode(siteRulesRemotelyOff), it.listFor(it.mode))
    }
    return supportSafeBundle(
        selected = sub,
        vpnStatus = vpnStatus,
        languageTag = languageTag,
        siteRulesLine = siteRulesLine,
    )
}

// Context and label are not needed by the platform clipboard.
@Suppress("UNUSED_PARAMETER")
fun copyPlainText(context: Context, label: String, text: String) {
    // Only the text reaches the clipboard.
    Clipboard.writeText(text)
}

/**
 * Checks the local link, then measures the selected subscription's siblings in
 * parallel and turns the results into a verdict.
 */
internal suspend fun runRouteCheck(
    selected: Subscription,
    subscriptions: List<Subscription>,
): RouteCheckUi {
    // The local link is probed on the IO dispatcher before any route is measured, and the probe
    // finishes first.
    val localReachable = withContext(Dispatchers.IO) { LocalLinkReachability.reachable() }
    // The selected subscription is measured only if supportSiblingSubscriptions includes it among
    // the siblings.
    val siblings = supportSiblingSubscriptions(subscriptions, selected)
    // coroutineScope waits for every probe; if one throws, the rest are cancelled and the
    // exception propagates to the caller.
    val latencies = coroutineScope {
        siblings.map { sibling ->
            async(Dispatchers.IO) { routeLatency(sibling) }
        }.awaitAll().mapNotNull { (id, ms) -> if (id != null && ms != null) id to ms else null }.toMap()
    }
    return routeCheckVerdict(localReachable, selected, siblings, latencies)
}

/**
 * Turns the route check measurements into a verdict: offline, all routes down,
 * a noticeably faster sibling to suggest, or the selected route is already best.
 */
internal fun routeCheckVerdict(
    localReachable: Boolean,
    selected: Subscription,
    siblings: List<Subscription>,
    latencies: Map<String, Long>,
): RouteCheckUi.Result {
    // Offline wins over everything else, even when latencies were measured.
    if (!localReachable) return RouteCheckUi.Result(SettingsCopy.routeCheckOffline, HxTone.Caution)
    // Only siblings with a measured latency count as reachable.
    val reachable = siblings.mapNotNull { sub -> latencies[sub.id]?.let { sub to it } }
    // With no reachable sibling at all, every route is reported as down.
    if (reachable.isEmpty()) return RouteCheckUi.Result(SettingsCopy.routeCheckAllDown, HxTone.Alert)
    // minBy returns the lowest latency; on a tie, the first sibling in list order wins.
    val (best, bestMs) = reachable.minBy { it.second }
    val selectedMs = latencies[selected.id]
    // Another route is suggested only if the selected route was not measured or is beaten by more
    // than the margin. With the best at 300 ms and the selected route at 600 ms, 500 < 600
    // suggests the switch; at 450 ms it does not.
    return if (best.id != selected.id && (selectedMs == null || bestMs + ROUTE_CHECK_MARGIN_MS < selectedMs)) {
        // automatic = false builds the summary as for a manually chosen route.
        val summary = LocationSummary.from(best, automatic = false)
        // The display name combines the country name and the lane label from that summary.
        val name = SettingsCopy.routeName.with(
            "country" to summary.countryName,
            "lane" to summary.lane.label,
        )
        // The result carries the message, tone, the best route id for onUseFasterRoute, the
        // display name and the route's own trimmed name. That name is null when it is blank or
        // when uiSafeDisplayText leaves it empty.
        RouteCheckUi.Result(
            SettingsCopy.routeCheckFaster.with("name" to name),
            HxTone.Working,
            best.id,
            name,
            best.name.trim().takeIf { it.isNotEmpty() }
                ?.let { uiSafeDisplayText(it, "") }
                ?.takeIf { it.isNotEmpty() },
        )
    } else {
        // This branch covers both the case where the best route is already selected and the case
        // where its lead is within the margin.
        RouteCheckUi.Result(SettingsCopy.routeCheckBest, HxTone.Verified)
    }
}

// Time limit for probing a single route.
private const val ROUTE_CHECK_TIMEOUT_MS = 1_500

// A sibling is suggested only if it is faster than the selected route by more than this.
private const val ROUTE_CHECK_MARGIN_MS = 200L
