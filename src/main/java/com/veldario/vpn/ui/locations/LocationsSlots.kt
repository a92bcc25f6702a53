/*
 * Turns view-model state and stored route health stats into the UI state for the locations list, a
 * country page and the speed-test sheet, and turns their button actions into view-model calls.
 * Each slot composable reads stats through produceState, builds a state with locationsUiState or
 * speedTestSheetState, and passes it with a remembered actions object to its screen. The connect
 * helpers clear the best-location pick and set manual mode as needed. When the mode flag must
 * change first, they wait up to MODE_SETTLE_MS for it through snapshotFlow before dialing. During
 * a run, speed-test rows are grouped by resolved country and judged against a stats baseline
 * snapshotted when the run starts.
 */
package com.veldario.vpn.ui.locations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import com.veldario.vpn.core.cache.ConfigHealthStat
import com.veldario.vpn.core.config.ConfigBenchmark
import com.veldario.vpn.core.config.Country
import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.core.config.LocationHealthGrade
import com.veldario.vpn.core.config.RouteSilence
import com.veldario.vpn.core.config.asDialed
import com.veldario.vpn.core.config.buildLocationOptions
import com.veldario.vpn.core.config.displayLatencyBySubscription
import com.veldario.vpn.core.config.gradeLocationHealth
import com.veldario.vpn.core.config.realLatencyBySubscription
import com.veldario.vpn.core.config.routeKeyForSubscription
import com.veldario.vpn.core.data.ConfigHealthReporter
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.SubscriptionStatus
import com.veldario.vpn.core.notifications.SubscriptionAlertPlanner
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.LocalContext
import com.veldario.vpn.ui.account.accountRouteInCountryOf
import com.veldario.vpn.ui.account.inAccountScope
import com.veldario.vpn.ui.account.siblingIds
import com.veldario.vpn.ui.account.subscriptionNameByRoute
import com.veldario.vpn.ui.account.switchAccountTarget
import com.veldario.vpn.ui.account.useSubscription
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.model.RouteLane
import com.veldario.vpn.ui.model.ServiceSummary
import com.veldario.vpn.ui.screens.BenchmarkUiState
import com.veldario.vpn.ui.screens.SpeedTestMode
import com.veldario.vpn.ui.screens.canStartVpn
import com.veldario.vpn.ui.screens.vpnDisclosureRequired
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.AppEvent
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.SystemAction
import com.veldario.vpn.ui.shell.bestLocationState
import com.veldario.vpn.ui.shell.chosenProfile
import com.veldario.vpn.ui.shell.connectPinned
import com.veldario.vpn.ui.shell.connectTo
import com.veldario.vpn.ui.shell.connectionStatus
import com.veldario.vpn.ui.shell.leaveBestLocation
import com.veldario.vpn.ui.shell.refreshBestLocation
import com.veldario.vpn.ui.shell.setManualMode
import com.veldario.vpn.ui.shell.subscription
import com.veldario.vpn.ui.shell.toggleFavoriteCountry
import com.veldario.vpn.ui.shell.tryBestAfterFailure

import java.text.Collator
import java.util.Locale

import kotlin.comparisons.compareBy
import kotlin.comparisons.thenComparator

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.runtime.MutableState
import com.veldario.vpn.ui.shell.refreshAllSubscriptions
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/**
 * Pause between live route-stat reads while a speed test runs, so the sheet updates about once a
 * second.
 */
private const val SPEED_POLL_MS = 1_000L
/**
 * Upper bound on waiting for the manual-mode flag to flip; withTimeoutOrNull yields null on
 * timeout and the connect goes ahead anyway.
 */
private const val MODE_SETTLE_MS = 1_000L

// Composable slots wiring the locations screens to the view model.

/** Locations tab: rows + refresh/route-list state + the best-location pick. */
@Composable internal fun LocationsTabSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    // Stats for the current network; its loaded flag decides between the Loading and Ready phases.
    val stats by rememberRouteStats(vm)
    val everywhere by rememberRouteStatsAllNetworks(vm)
    // A plain remember, not saveable; it guards onRefreshSubscriptions so a second tap during a
    // refresh does nothing, and refreshSubscriptions clears it in finally even when the refresh
    // throws.
    val refreshing = remember { mutableStateOf(false) }
    // Keyed on vm, so the best-location refresh runs once when this view model enters composition,
    // not on each recomposition.
    LaunchedEffect(vm) { vm.refreshBestLocation() }
    val best by bestLocationState.collectAsState()
    // Saveable, so the expanded route list survives configuration changes.
    val showRoutes = rememberSaveable { mutableStateOf(false) }
    // Keyed only on vm and nav; the lambdas capture the refreshing and showRoutes holders, not
    // their values, so they still read current values without rebuilding the actions.
    val actions = remember(vm, nav) { LocationsActions(
        onSelectLocation = vm::connectLocation,
        onOpenCountry = { nav.go(AppDestination.Country(it)) },
        onToggleFavorite = vm::toggleFavoriteCountry,
        onRunSpeedTest = { nav.go(AppDestination.SpeedTest) },
        onCancelSpeedTest = { vm.speedTest.cancel() },
        onAddSubscription = { nav.go(AppDestination.Import()) },
        onRefreshSubscriptions = { if (!refreshing.value) { refreshing.value = true; vm.launch { refreshSubscriptions(vm, refreshing) } } },
        onRenew = { nav.go(AppDestination.RenewHandoff(vm.locationsRenewTarget())) },
        onSwitchAccount = { target -> vm.useSubscription(target) },
        onChooseBest = { vm.tryBestAfterFailure(); vm.navigate(AppDestination.Connect) },
        onRetry = vm::reload,
        onOpenNetworkSettings = { vm.emit(AppEvent.OpenSystemSettings(SystemAction.NetworkSettings)) },
        onOpenHelp = { nav.go(AppDestination.Help) },
        onShowRoutes = { showRoutes.value = it },
        onSelectRoute = { route -> vm.subscription(route.subscriptionId)?.let { vm.connectExactRoute(it) } },
    ) }
    // Keying on the read makes remember drop the derived state whenever a new stats read arrives.
    // Between reads, derivedStateOf re-runs only when the state it reads changes.
    // Recent stats fall back to this network's stats when the all-networks read is empty.
    val state by remember(stats, everywhere) { derivedStateOf {
        vm.locationsUiState(stats.stats, stats.loaded, recentStats = everywhere.ifEmpty { stats.stats }) }
    }
    // The best pick only applies when the feature is enabled and manual server mode is off;
    // otherwise bestRowOf gets false for that input.
    val bestRow = bestRowOf(best.enabled && !vm.serversManualMode, best.countryCode, best.failing, state.locations)
    // refreshing and showRoutes are layered on after derivation, so toggling them does not rebuild
    // the location list; the best row is dropped unless the phase is Ready with at least one
    // location.
    val shown = state.copy(
        refreshing = refreshing.value,
        best = bestRow.takeIf { state.phase == LocationsPhase.Ready && state.locations.isNotEmpty() },
        showRoutes = showRoutes.value,
    )
    LocationsScreen(shown, actions)
}

/** Country page: the country's routes, the smart pick and the config share sheet. */
@Composable internal fun CountryDetailSlot(vm: VeldarioAppViewModel, nav: ShellNavigator, countryCode: String) {
    val stats by rememberRouteStats(vm)
    // No recentStats is passed, so last-used times come from this network's stats only.
    val all by remember(stats) { derivedStateOf { vm.locationsUiState(stats.stats, stats.loaded) } }
    // Matching ignores case, so "de" finds a "DE" row; item is null when no startable route
    // resolves to this country.
    val item = all.locations.firstOrNull { it.countryCode.equals(countryCode, ignoreCase = true) }
    // The connect lambda inside the remembered actions reads the latest item through this holder,
    // not the item seen when the actions were first built.
    val current by rememberUpdatedState(item)
    // Subscription id of the route whose config share sheet is open; null means the sheet is
    // closed.
    var sharing by remember { mutableStateOf<String?>(null) }
    val actions = remember(vm, nav, countryCode) { CountryDetailActions(
        nav::back,
        { current?.let { vm.connectLocation(it) } },
        { route -> vm.subscription(route.subscriptionId)?.let { vm.connectExactRoute(it) } },
        { code -> vm.toggleFavoriteCountry(code) },
        { smart -> vm.connectLocation(smart) },
        { nav.go(AppDestination.SpeedTest) },
        { route -> sharing = route.subscriptionId },
    ) }
    // The dismiss callback sets sharing back to null, which closes the sheet.
    ConfigShareSheetHost(sharing, vm, { sharing = null })
    // The last argument is true only while the dashboard has neither a state nor an error, meaning
    // it is still loading.
    CountryDetailScreen(
        CountryDetailState(item, vm.serversManualMode, all.smartChoice, vm.uiState == null && vm.dashboardError == null),
        actions,
    )
}

/** Speed-test sheet: polls live route stats while a run is going and snapshots a baseline at its start. */
@Composable internal fun SpeedTestSheetSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    val context = LocalContext.current
    val metered = remember(context) { isMeteredNetwork(context) }
    // Zero means no run has been stamped; speedTestSheetStateOf skips every timestamp comparison
    // while it is zero.
    var startedAt by remember { mutableLongStateOf(0L) }
    val running = vm.speedTest.state is BenchmarkUiState.Running
    // Stamps runs that begin without start(), for example ones already running when the sheet
    // opens; a stamp already set by start() is kept.
    LaunchedEffect(running) {
        if (running && startedAt == 0L) startedAt = System.currentTimeMillis()
    }
    var baseline by remember { mutableStateOf<Map<String, ConfigHealthStat>?>(null) }
    // Keyed on running, so the producer restarts when a run begins or ends; when not running it
    // reads once and leaves the loop.
    val live by produceState<Map<String, ConfigHealthStat>>(emptyMap(), running) {
        while (true) {
            // A failed read keeps the last value.
            value = runCatching { vm.routeStatsSource() }.getOrDefault(value)
            // Takes the first read of a run as the baseline only when start() has not already
            // stored one.
            if (running && baseline == null) baseline = value
            if (!running) break
            delay(SPEED_POLL_MS)
            // Ends the loop once the producer is cancelled, when running changes or the sheet
            // leaves composition.
            if (!isActive) break
        }
    }
    // The count comes from a state built with empty stats and loaded set to true, so it changes
    // only with the subscription list.
    val routeCount = remember(vm.uiState?.subscriptions) { vm.locationsRouteCount() }
    val state = vm.speedTestSheetState(live, startedAt, metered, baseline ?: emptyMap(), routeCount)
    val actions = remember(vm, nav) {
        // Stamps startedAt, reads the baseline, then launches the benchmark. The baseline counters
        // therefore predate every probe of this run. A failed read leaves an empty baseline, and
        // then no route can count as pinged or probed from its counters.
        fun start(mode: SpeedTestMode) {
            startedAt = System.currentTimeMillis()
            vm.launch {
                baseline = runCatching { vm.routeStatsSource() }.getOrDefault(emptyMap())
                vm.speedTest.launch(false, true, mode = mode)
            }
        }
        SpeedTestSheetActions(
            { start(SpeedTestMode.Ping) },
            { start(SpeedTestMode.Speed) },
            { vm.speedTest.cancel() },
            { id -> vm.connectFastest(id) },
            { vm.disconnect() },
            nav::dismissOverlay,
        )
    }
    SpeedTestSheet(state, actions)
}

/** This network's route stats, re-read when subscriptions, the speed-test nonce or the VPN phase change. */
@Composable
fun rememberRouteStats(vm: VeldarioAppViewModel): State<RouteStatsRead> =
    produceState(RouteStatsRead(emptyMap(), false), vm.uiState?.subscriptions, vm.speedTest.nonce, vm.vpnStatus.phase) {
        // loaded becomes true even when the read fails and yields an empty map, so the tab shows
        // Ready with no stats instead of staying in Loading.
        value = RouteStatsRead(runCatching { vm.routeStatsSource() }.getOrDefault(emptyMap()), true)
    }

@Composable
private fun rememberRouteStatsAllNetworks(vm: VeldarioAppViewModel): State<Map<String, ConfigHealthStat>> =
    LocalContext.current.applicationContext.let { context ->
        produceState(emptyMap(), vm.uiState?.subscriptions, vm.vpnStatus.phase) {
            // A failed read gives an empty map, and LocationsTabSlot then falls back to this
            // network's stats for recents.
            value = runCatching { ConfigHealthReporter.routeStatsAllNetworks(context) }.getOrDefault(emptyMap())
        }
    }

private fun isMeteredNetwork(context: Context): Boolean = false

/** Opens Connect when the country is already live outside manual mode; otherwise connects to its best route. */
fun VeldarioAppViewModel.connectLocation(item: LocationItem) {
    // The best-location pick is cleared before any branch, including the early returns.
    leaveBestLocation()
    // A country that is already live, with manual mode off, is not redialed; only the Connect
    // screen opens.
    if (item.link.active && !serversManualMode) {
        navigate(AppDestination.Connect); return
    }
    // An unknown best subscription id ends the call with nothing done.
    val sub = subscription(item.bestSubscriptionId) ?: return
    if (!serversManualMode) { connectOrSwitch(sub); return }
    // In manual mode the flag is first turned off, then the call waits up to MODE_SETTLE_MS for it
    // to read false, so connectOrSwitch runs under automatic selection.
    setManualMode(false)
    launch {
        withTimeoutOrNull(MODE_SETTLE_MS) { awaitManualModeOff(this@connectLocation) }
        connectOrSwitch(sub)
    }
}

/** Connects to exactly [subscription] in manual mode and pins it. */
fun VeldarioAppViewModel.connectExactRoute(subscription: Subscription) {
    leaveBestLocation()
    // Exact routes always run in manual mode, so the choice is pinned rather than replaced by
    // automatic selection.
    setManualMode(true)
    // With a tunnel up, the pin is saved in the background while the switch starts at once,
    // without waiting for the flag.
    if (tunnelActiveForSwitch) {
        launch { preferences.saveManualPin(subscription.id, routeKeyForSubscription(subscription)) }
        connectOrSwitch(subscription)
        return
    }
    launch {
        withTimeoutOrNull(MODE_SETTLE_MS) { awaitManualModeOn(this@connectExactRoute) }
        // With no tunnel, the call waits for the flag to read true and then pins; a null from pin
        // aborts before navigating or connecting.
        if (pin(subscription) == null) return@launch
        navigate(AppDestination.Connect); connect(subscription)
    }
}

/** Dials the account's route in the country of [subscriptionId]. */
fun VeldarioAppViewModel.connectFastest(subscriptionId: String) {
    val fastest = subscription(subscriptionId) ?: return
    navigate(AppDestination.Connect)
    launch {
        // Dials whatever subscription accountRouteInCountryOf returns for this one, looked up
        // inside the coroutine because that call suspends.
        val sub = accountRouteInCountryOf(fastest)
        // While the VPN disclosure is still required, the plain connect path is used; otherwise
        // the route is connected as a pin by its id.
        if (vpnDisclosureRequired(vpnDisclosureAccepted)) {
            connect(sub)
        } else {
            connectPinned(sub.id)
        }
    }
}

/** Connects to [subscription]; when a tunnel was already live, also opens Connect. */
private fun VeldarioAppViewModel.connectOrSwitch(subscription: Subscription) {
    // Read before connectTo, so the choice to open Connect reflects the tunnel state before this
    // dial.
    val live = tunnelActiveForSwitch
    connectTo(subscription)
    if (live) navigate(AppDestination.Connect)
}

/** The card the Renew button targets: the selected one if it has ended, else the ended one expiring latest. */
fun VeldarioAppViewModel.locationsRenewTarget(): String? {
    // Example: the selected card has expired, so its id is returned. If it has not, the spent card
    // with the latest expiry wins, and an unparseable expiry counts as 0. With nothing spent, it
    // falls back to the selected id, then the first card. It is null only when no card is in scope
    // and none is selected.
    val all = inAccountScope(uiState?.subscriptions ?: emptyList())
    val spent = all.filter { val s = ServiceSummary.from(it); s.expired || s.outOfData }
    selectedSubscription?.id?.takeIf { id -> spent.any { it.id == id } }?.let { return it }
    return spent.maxByOrNull { SubscriptionAlertPlanner.expiryMillis(it.expiresAt) ?: 0L }?.id
        ?: selectedSubscription?.id ?: all.firstOrNull()?.id
}

/**
 * No stats and loaded set to true, so the count reflects only which subscriptions can start;
 * phases other than Ready keep LocationsUiState's default count.
 */
fun VeldarioAppViewModel.locationsRouteCount(): Int =
    locationsUiState(routeStats = emptyMap(), loaded = true).routeCount

internal fun VeldarioAppViewModel.locationsUiState(
    routeStats: Map<String, ConfigHealthStat>,
    loaded: Boolean,
    nowMillis: Long = System.currentTimeMillis(),
    // Stats merged into each card's last-used time; defaults to [routeStats].
    recentStats: Map<String, ConfigHealthStat> = routeStats,
): LocationsUiState {
    // uiState is read once, so every branch below works from the same snapshot.
    val state = uiState
    // The speed-test progress is mapped first because every return path, including errors, carries
    // it.
    val speed = when (val s = speedTest.state) {
        is BenchmarkUiState.Running -> SpeedTestUi.Running(
            done = s.done, total = s.total,
            ping = s.mode == SpeedTestMode.Ping,
        )
        is BenchmarkUiState.Done -> SpeedTestUi.Done(
            tested = s.results.size, timedOut = s.timedOut,
            ping = s.mode == SpeedTestMode.Ping,
        )
        else -> SpeedTestUi.Idle
    }
    // With no dashboard state, the phase is Loading unless an error is recorded. With an error, an
    // offline device gives Offline and anything else gives Error.
    if (state == null) {
        val phase = when {
            dashboardError == null -> LocationsPhase.Loading
            !deviceOnline -> LocationsPhase.Offline
            else -> LocationsPhase.Error
        }
        return LocationsUiState(
            phase = phase,
            speedTest = speed,
            speedTestAllowed = !benchmarkConnectedGate,
        )
    }
    // Checked on the raw list before account scoping, so an empty account shows NoSubscription
    // rather than Unavailable.
    if (state.subscriptions.isEmpty()) return LocationsUiState(phase = LocationsPhase.NoSubscription, speedTest = speed)
    val all = inAccountScope(state.subscriptions)
    val subs = all.filter(::canStartVpn)
    // No startable route: if any scoped card has expired or run out of data, the phase is Expired
    // with renew and switch targets. Otherwise it is Unavailable, and accountBlockReason wins over
    // the reason derived from the cards.
    if (subs.isEmpty()) {
        val spent = all.any { val s = ServiceSummary.from(it, nowMillis); s.expired || s.outOfData }
        return if (spent) LocationsUiState(
            phase = LocationsPhase.Expired,
            speedTest = speed,
            renewSubscriptionId = locationsRenewTarget(),
            switchAccountId = switchAccountTarget(nowMillis),
        )
        else LocationsUiState(
            phase = LocationsPhase.Unavailable,
            speedTest = speed,
            blockedReason = accountBlockReason ?: unavailableReason(all).resolve(language),
        )
    }
    val selected = selectedProfile?.subscriptionId
    val countries = buildLocationOptions(
        subs, realLatencyBySubscription(subs, routeStats), routeStats,
        selectedSubscriptionId = selected, nowMillis = nowMillis,
    )
    val displayLatency = displayLatencyBySubscription(subs, routeStats)
    val chosenId = chosenProfile?.subscriptionId
    // Sibling ids of the chosen profile's card; the set is empty when nothing is chosen.
    val accountIds = chosenId?.let { siblingIds(it) } ?: emptySet()
    val linkState = connectionStatus().state
    // Null once the VPN is Disconnected, so link state then falls back to the selected
    // subscription.
    val activeRouteId = vpnStatus.subscriptionId?.takeIf { vpnStatus.phase != VpnConnectionPhase.Disconnected }
    val byId = subs.associateBy(Subscription::id)
    // Position in the startable list; routes are shown in that order, and an id missing from it
    // sorts last through Int.MAX_VALUE.
    val subsOrder = subs.withIndex().associate { (index, sub) -> sub.id to index }
    val routeSources = subscriptionNameByRoute()
    val display = countries.map { raw ->
        val option = raw.asDialed(accountIds, byId, routeStats, nowMillis)
        val routeIds = option.rankedSubscriptionIds
            .sortedWith(compareBy { subsOrder[it] ?: Int.MAX_VALUE })
        // Labels are computed over all of a country's routes together, so one route's label can
        // depend on its siblings.
        val methods = RouteMethod.labels(routeIds.map { id -> id to byId[id]?.let { RouteMethod.remarkFor(it.name, it.route?.transport) } })
        val routeItems = routeIds.mapNotNull { id ->
            val sub = byId[id] ?: return@mapNotNull null
            val latency = displayLatency[id]
            val stat = routeKeyForSubscription(sub)?.let { routeStats[it] }
            val grade = gradeLocationHealth(stat, unverified = false, nowMillis)
            // Drawn as Unreachable only when the route has a display-latency entry whose value is
            // null and RouteSilence also judges it silent; otherwise the health grade applies.
            val unreachable = displayLatency.containsKey(id) && latency == null &&
                RouteSilence.drawnUnreachable(stat, nowMillis)
            RouteItem(
                subscriptionId = id, lane = RouteLane.of(sub),
                grade = if (unreachable) LatencyGrade.Unreachable else grade.asLatencyGrade(),
                pingMillis = latency,
                pinned = serversManualMode && id == chosenId,
                link = LocationLink.of(linkState, id == (activeRouteId ?: selected)),
                source = routeSources[id], method = methods[id])
        }
        // An unavailable country is always shown as Unreachable, whatever its health grade.
        val health = if (!option.available) LatencyGrade.Unreachable else option.healthGrade.asLatencyGrade()
        // Latest tunnel verification across this network's stats and the recent stats; routes
        // without a key count as 0, and so does a country with no ranked routes.
        val lastUsed = option.rankedSubscriptionIds.maxOfOrNull { id ->
            val sub = byId[id] ?: return@maxOfOrNull 0L
            val key = routeKeyForSubscription(sub) ?: return@maxOfOrNull 0L
            maxOf(routeStats[key]?.lastTunVerifiedAt ?: 0L, recentStats[key]?.lastTunVerifiedAt ?: 0L)
        } ?: 0L
        val tunnelHere = (activeRouteId ?: selected) in option.rankedSubscriptionIds
        LocationItem(
            countryCode = option.country.code,
            name = Copy(option.country.persianName, option.country.englishName),
            grade = health,
            pingMillis = option.bestLatencyMs,
            available = raw.available,
            favorite = option.country.code.isNotBlank() && option.country.code in favoriteCountries,
            link = LocationLink.of(linkState, tunnelHere),
            bestSubscriptionId = option.bestSubscriptionId,
            routes = routeItems,
            lastUsedAtMillis = lastUsed,
        )
    }
    // Ready only once stats are loaded; before that the rows are built but the phase stays
    // Loading.
    return LocationsUiState(
        phase = if (loaded) LocationsPhase.Ready else LocationsPhase.Loading,
        locations = display,
        smartChoice = smartChoiceOf(display),
        recents = recentsOf(display),
        speedTest = speed,
        speedTestAllowed = !benchmarkConnectedGate,
        offline = !deviceOnline,
    )
}

/**
 * Checks run in priority order. Example: one Disabled card and one card without a link give the
 * disabled copy.
 */
internal fun unavailableReason(all: List<Subscription>): Copy = when {
    all.any { it.status == SubscriptionStatus.Disabled } -> LocationsCopy.unavailableDisabled
    all.any { it.status == SubscriptionStatus.PanelMissing } -> LocationsCopy.unavailableMissing
    all.any { !it.subscriptionUrlPresent } -> LocationsCopy.unavailableNoLink
    else -> LocationsCopy.unavailableSub
}

/**
 * Maps the health grades onto the latency-grade scale; Unknown becomes Unmeasured rather than a
 * bad grade.
 */
private fun LocationHealthGrade.asLatencyGrade() = when (this) {
    LocationHealthGrade.Healthy -> LatencyGrade.Good
    LocationHealthGrade.Degraded -> LatencyGrade.Ok
    LocationHealthGrade.Poor -> LatencyGrade.Slow
    LocationHealthGrade.Unknown -> LatencyGrade.Unmeasured
}

/** Speed-test sheet state for the account's routes that can start the VPN. */
fun VeldarioAppViewModel.speedTestSheetState(
    liveStats: Map<String, ConfigHealthStat>, startedAt: Long,
    metered: Boolean, baseline: Map<String, ConfigHealthStat> = emptyMap(),
    routeCount: Int? = null,
): SpeedTestSheetState {
    // Same account scope and canStartVpn filter as the locations list, so both count the same
    // routes.
    val subs = inAccountScope(uiState?.subscriptions ?: emptyList()).filter(::canStartVpn)
    return speedTestSheetStateOf(subs, speedTest.state, liveStats, startedAt, metered,
        allowed = !benchmarkConnectedGate, language, baseline = baseline, routeCount = routeCount)
}

/** Pure form of [speedTestSheetState]: per-country rows grouped by resolved country. */
internal fun speedTestSheetStateOf(
    subscriptions: List<Subscription>, test: BenchmarkUiState,
    liveStats: Map<String, ConfigHealthStat>, startedAt: Long, metered: Boolean,
    allowed: Boolean,
    language: AppLanguage,
    // Stats snapshot taken when the run started; counters above it mark a route as measured.
    baseline: Map<String, ConfigHealthStat> = emptyMap(),
    routeCount: Int? = null,
): SpeedTestSheetState {
    fun nameOf(country: Country) = Copy(country.persianName, country.englishName)

    // Live best edge ping for the route; zero or negative values count as unmeasured and give
    // null.
    fun edgePing(sub: Subscription): Long? =
        routeKeyForSubscription(sub)?.let { liveStats[it] }?.let { stat -> stat.bestEdgePingMs.takeIf { it > 0L } }

    // Grouped by resolved country, so routes with different names can share a row; the number of
    // groups is countryCount.
    val byCountry = subscriptions.groupBy { CountryResolver.resolve(it.name, it.region, it.route?.sni, it.route?.host) }
    // Names are compared by Persian collation for Fa and US collation otherwise.
    val collator = Collator.getInstance(
        if (language == AppLanguage.Fa) Locale.forLanguageTag("fa") else Locale.US,
    )
    // An explicit routeCount overrides the size of this list.
    val base = SpeedTestSheetState(
        SpeedTestUi.Idle, allowed = allowed, metered = metered,
        routeCount = routeCount ?: subscriptions.size, countryCount = byCountry.size,
    )
    return when (test) {
        is BenchmarkUiState.Running -> {
            val countries = byCountry.map { (country, group) ->
                val probes = group.map { sub ->
                    val key = routeKeyForSubscription(sub)
                    val stat = key?.let { liveStats[it] }
                    val prior = key?.let { baseline[it] }
                    // Counts as measured when the verified or failure stamp is at or after the run
                    // start; a zero start disables this test.
                    val measuredSinceStart = stat != null && startedAt > 0L &&
                        maxOf(stat.lastVerifiedAt, stat.lastFailureAt) >= startedAt
                    // These counter tests need both a live stat and a baseline entry for the
                    // route; with no baseline they never fire.
                    val devicePinged = stat != null && prior != null &&
                        stat.unverifiedReachable > prior.unverifiedReachable
                    val probed = stat != null && prior != null && stat.probeAttempts > prior.probeAttempts
                    val verified = stat != null && startedAt > 0L && stat.lastVerifiedAt >= startedAt
                    // Tested: stamped since the start or counters past the baseline; answered: verified or pinged.
                    RouteProbe(stat, measuredSinceStart || devicePinged || probed, verified || devicePinged)
                }
                val tested = probes.count(RouteProbe::tested)
                val reachable = probes.filter(RouteProbe::answered).mapNotNull(RouteProbe::stat)
                // Example: a 3-route country with 2 tested is Testing. With all 3 tested and none
                // answering it is Unreachable, and with all tested and at least one answering it
                // is Done.
                val state = when {
                    tested == 0 -> SpeedRowState.Waiting
                    tested < group.size -> SpeedRowState.Testing
                    reachable.isEmpty() -> SpeedRowState.Unreachable
                    else -> SpeedRowState.Done
                }
                // Latency is the lowest positive edge ping among answering routes and download the
                // highest positive throughput; both are null when none exist.
                SpeedTestCountry(country.code, nameOf(country), state,
                    latencyMs = reachable.mapNotNull { it.bestEdgePingMs.takeIf { l -> l > 0L } }.minOrNull(),
                    downloadKbps = reachable.mapNotNull { it.bestThroughputKbps.takeIf { l -> l > 0L } }.maxOrNull(),
                    testedRoutes = tested, totalRoutes = group.size)
            }.sortedWith(compareBy<SpeedTestCountry> { ownerLocationRank(it.countryCode) }
                .thenComparator { a, b -> collator.compare(a.name.resolve(language), b.name.resolve(language)) })
            base.copy(
                progress = SpeedTestUi.Running(test.done, test.total, test.mode == SpeedTestMode.Ping),
                countries = countries,
            )
        }
        is BenchmarkUiState.Done -> {
            // Benchmark results keyed by subscription id; if an id repeats, associateBy keeps the
            // last result.
            val byId = test.results.associateBy { it.subscriptionId }
            val countries = byCountry.map { (country, group) ->
                val measured = group.mapNotNull { byId[it.id] }
                val reachable = measured.filter { it.reachable || it.reachableUnverified }
                // The best result has the highest download, with a missing download counted as 0.
                // Ties go to the lower latency, because the latency comparison is reversed. A
                // missing latency loses every tie.
                val best = reachable.maxWithOrNull(
                    compareBy<ConfigBenchmark> { it.downloadKbps ?: 0L }
                        .thenComparator { a, b -> (b.latencyMs ?: Long.MAX_VALUE).compareTo(a.latencyMs ?: Long.MAX_VALUE) },
                )
                SpeedTestCountry(
                    country.code, nameOf(country),
                    state = when {
                        // NotReached means the run produced no result for any route in this
                        // country.
                        measured.isEmpty() -> SpeedRowState.NotReached
                        reachable.isEmpty() -> SpeedRowState.Unreachable
                        else -> SpeedRowState.Done
                    },
                    latencyMs = reachable.mapNotNull { result ->
                        group.firstOrNull { it.id == result.subscriptionId }?.let { sub -> edgePing(sub) }
                    }.minOrNull(),
                    downloadKbps = reachable.mapNotNull { it.downloadKbps?.takeIf { l -> l > 0L } }.maxOrNull(),
                    testedRoutes = measured.size, totalRoutes = group.size,
                    bestSubscriptionId = best?.subscriptionId,
                )
            }.sortedWith(
                compareBy<SpeedTestCountry> { when (it.state) { SpeedRowState.Done -> 0; SpeedRowState.NotReached -> 1; else -> 2 } }
                    .thenComparator { a, b -> (b.downloadKbps ?: 0L).compareTo(a.downloadKbps ?: 0L) }
                    .thenComparator { a, b -> (a.latencyMs ?: Long.MAX_VALUE).compareTo(b.latencyMs ?: Long.MAX_VALUE) },
            )
            // Countries are still in ranking order here: Done first, then NotReached, then the
            // rest, each by descending download and ascending latency. So fastest is the top Done
            // row that has a best route.
            val fastest = countries.firstOrNull { it.state == SpeedRowState.Done && it.bestSubscriptionId != null }
            // Display order: owner location rank, then name by the language's collation.
            val displayed = countries.sortedWith(
                compareBy<SpeedTestCountry> { ownerLocationRank(it.countryCode) }
                    .thenComparator { a, b -> collator.compare(a.name.resolve(language), b.name.resolve(language)) })
            base.copy(
                progress = SpeedTestUi.Done(test.results.size, test.timedOut, test.mode == SpeedTestMode.Ping),
                countries = displayed,
                fastest = fastest,
            )
        }
        else -> base
    }
}

/** One route's live stat and whether the current run has tested it and got an answer. */
private data class RouteProbe(
    val stat: ConfigHealthStat?,
    val tested: Boolean,
    val answered: Boolean,
)

/**
 * The flag is cleared in finally, so a failed or cancelled refresh still re-enables the refresh
 * action.
 */
private suspend fun refreshSubscriptions(vm: VeldarioAppViewModel, refreshing: MutableState<Boolean>) {
    try {
        vm.refreshAllSubscriptions(true)
    } finally {
        refreshing.value = false
    }
}

// Suspends until manual server mode is switched off.
private suspend fun awaitManualModeOff(vm: VeldarioAppViewModel): Boolean {
    // snapshotFlow emits the current value first, so this returns at once when manual mode is
    // already off; callers bound it with withTimeoutOrNull.
    return snapshotFlow { vm.serversManualMode }
        .first(::manualModeOff)
}

// Suspends until manual server mode is switched on.
private suspend fun awaitManualModeOn(vm: VeldarioAppViewModel): Boolean {
    return snapshotFlow { vm.serversManualMode }
        .first(::manualModeOn)
}

/**
 * Predicate for first(): matches once manual mode is off, the inverse of manualModeOn.
 */
private suspend fun manualModeOff(manualMode: Boolean): Boolean = !manualMode

/**
 * Predicate for first() that matches once manual mode is on; awaitManualModeOn uses it the same
 * way awaitManualModeOff uses manualModeOff.
 */
private suspend fun manualModeOn(manualMode: Boolean): Boolean = manualMode
