/*
 * Turns view-model state into what the Connect tab and the connection report screen show, and
 * wires their taps back to the view model and the shell navigator. Each slot composable reads
 * view-model state, calls a projection extension (connectUiState, reportUiState) to build one
 * immutable UI state, and passes it with a remembered actions object to the screen. The
 * dismissedBanners set is shared state: onBannerDismiss adds to it and connectBanner reads it.
 * connectSmartChoice runs as a coroutine that leaves Manual mode, ranks startable subscriptions by
 * measured route stats and connects to the best one.
 */
package com.veldario.vpn.ui.connect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.veldario.vpn.core.config.asDialed
import com.veldario.vpn.core.config.buildLocationOptions
import com.veldario.vpn.core.config.realLatencyBySubscription
import com.veldario.vpn.core.config.smartLocation
import com.veldario.vpn.core.data.ConfigHealthReporter
import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.localContext
import com.veldario.vpn.ui.account.PendingRemovals
import com.veldario.vpn.ui.account.applyPendingRemovals
import com.veldario.vpn.ui.account.inAccountScope
import com.veldario.vpn.ui.account.siblingIds
import com.veldario.vpn.ui.account.switchAccountTarget
import com.veldario.vpn.ui.connection.ConnectionCopy
import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.connection.ConnectionStatus
import com.veldario.vpn.ui.connection.DisabledReason
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.locations.ConfigShareSheetHost
import com.veldario.vpn.ui.report.ConnectionReportActions
import com.veldario.vpn.ui.report.ConnectionReportScreen
import com.veldario.vpn.ui.report.ConnectionReportUiState
import com.veldario.vpn.ui.report.ReportDetailsSlot
import com.veldario.vpn.ui.report.ReportEvent
import com.veldario.vpn.ui.screens.announcementStripNotification
import com.veldario.vpn.ui.screens.canStartVpn
import com.veldario.vpn.ui.screens.notificationDetailLabel
import com.veldario.vpn.ui.screens.notificationTitleLabel
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.AppEvent
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.SiteRulesSettings
import com.veldario.vpn.ui.shell.chosenProfile
import com.veldario.vpn.ui.shell.connectTo
import com.veldario.vpn.ui.shell.connectionStatus
import com.veldario.vpn.ui.shell.dismissAnnouncement
import com.veldario.vpn.ui.shell.exitIpUi
import com.veldario.vpn.ui.shell.exitProof
import com.veldario.vpn.ui.shell.liveStats
import com.veldario.vpn.ui.shell.perform
import com.veldario.vpn.ui.shell.reportAppEvent
import com.veldario.vpn.ui.shell.selectedLocation
import com.veldario.vpn.ui.shell.selectedService
import com.veldario.vpn.ui.shell.setManualMode
import com.veldario.vpn.ui.shell.siteRulesRemotelyOff
import com.veldario.vpn.ui.shell.siteRulesSettings
import com.veldario.vpn.ui.shell.unreadNotifications
import com.veldario.vpn.ui.shell.updatePill
import com.veldario.vpn.ui.store.buyPromo
import com.veldario.vpn.ui.store.giftOfferBanner
import com.veldario.vpn.ui.store.openStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Upper bound on how long a manual re-check waits for a fresh live measurement before giving up
 * silently.
 */
private const val RECHECK_TIMEOUT_MS = 4000L
/**
 * Cap on how long connectSmartChoice waits for Manual mode to turn off before it reads route stats
 * anyway.
 */
private const val MODE_SETTLE_MS = 1000L
/**
 * Minimum spinner time for a re-check: if the measurement arrives after 300 ms, the coroutine
 * delays another 600 ms.
 */
private const val RECHECK_MIN_MS = 900L
/**
 * Number of report events kept after mapping; up to 40 health records are read and only this many
 * survive.
 */
private const val REPORT_EVENTS = 6

/**
 * Hosts the Connect tab: builds its state on every recomposition, and keeps the share sheet and
 * the actions object in remembered state.
 */
@Composable
fun ConnectTabSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    val recorder = remember(vm) { SessionRecorder.of(vm) }
    // Subscription id whose share sheet is open; null keeps the sheet closed, and the host's close
    // callback resets it to null.
    var sharing by remember { mutableStateOf<String?>(null) }
    ConfigShareSheetHost(subscriptionId = sharing, vm = vm) { sharing = null }
    val context = localContext.current
    // Re-check consent whenever the pending connect changes.
    val pendingConnect = vm.pendingConnect
    val consentNeeded = remember(pendingConnect) { vpnConsentNeeded(context) }
    // Keyed on context, so the init runs once per context instance rather than on every
    // recomposition.
    remember(context) { PendingRemovals.init(context) }
    val loaded = vm.uiState != null
    // Keyed on loaded, so pending removals are applied when uiState first turns non-null, not
    // while it is still loading.
    LaunchedEffect(loaded) { if (loaded) vm.applyPendingRemovals() }
    // Not remembered, so it tracks the view model on each recomposition; consentNeeded is always
    // false here, while connectUiState's own default is true.
    val state = vm.connectUiState(consentNeeded)
    val actions =
        remember(vm, nav) {
            ConnectActions(
                onAction = { tap -> vm.perform(tap, nav) },
                onOpenLocations = { nav.go(AppDestination.Locations) },
                onSmartChoice = { vm.connectSmartChoice() },
                onOpenReport = { nav.go(AppDestination.Report) },
                onOpenNotifications = { nav.go(AppDestination.Notifications) },
                onOpenService = { nav.go(AppDestination.Account) },
                onBannerAction = { banner -> vm.onBannerAction(banner, nav) },
                onBannerDismiss = { banner -> vm.onBannerDismiss(banner) },
                onBannerShown = { banner -> vm.onBannerShown(banner) },
                onShareServer = { sharing = vm.selectedSubscription?.id },
            )
        }
    ConnectScreen(state, actions)
}

/**
 * Hosts the connection report: recent events, site-rules mode and the manual re-check state are
 * gathered here and projected through reportUiState.
 */
@Composable
fun ConnectionReportSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    // Supplies the throughput samples that reportUiState copies into the report.
    val recorder = remember(vm) { SessionRecorder.of(vm) }
    val context = localContext.current
    // Reload the recent events whenever the connection phase changes.
    val phase = vm.vpnStatus.phase
    // The phase key restarts the producer on each phase change; the list starts empty until the
    // first load finishes.
    val events by androidx.compose.runtime.produceState(emptyList<ReportEvent>(), phase) {
        value = loadReportEvents(context)
    }
    // Remembering the flow keeps the same instance across recompositions, so collectAsState does
    // not restart collection; SiteRulesSettings.OFF is shown until the first emission.
    val siteRulesFlow = remember(vm) { vm.siteRulesSettings }
    val siteRules by siteRulesFlow.collectAsState(SiteRulesSettings.OFF)
    // Manual re-check; a tap is ignored while one is already running.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val checking = remember { androidx.compose.runtime.mutableStateOf(false) }
    // Null means no manual check has finished yet in this composition.
    val checkedAt = remember { androidx.compose.runtime.mutableStateOf<Long?>(null) }
    val actions =
        remember(vm, nav) {
            ConnectionReportActions(
                onBack = { nav.back() },
                onCheckAgain = {
                    if (!checking.value) {
                        // checking is set before launching, so a second tap before the coroutine
                        // runs is ignored.
                        checking.value = true
                        scope.launch {
                            checking.value = true
                            try {
                                // Time-limited re-check; the spinner stays up at least RECHECK_MIN_MS.
                                val startedAt = System.currentTimeMillis()
                                // The timeout cancels the wait for a fresh measurement after RECHECK_TIMEOUT_MS and
                                // returns null instead of throwing, so a timed-out check still
                                // reaches the timing and checkedAt lines below.
                                withTimeoutOrNull(RECHECK_TIMEOUT_MS) { waitForLiveMeasurement(vm, vm.liveMeasurement) }
                                // Example: if the wait took 1,500 ms, no extra delay is added
                                // because the elapsed time already exceeds RECHECK_MIN_MS.
                                val elapsed = System.currentTimeMillis() - startedAt
                                if (elapsed < RECHECK_MIN_MS) delay(RECHECK_MIN_MS - elapsed)
                                // Stamped after a timeout as well, so it records when the check
                                // ended, not whether a measurement arrived.
                                checkedAt.value = System.currentTimeMillis()
                            } finally {
                                // This is in finally so the spinner clears even when the coroutine
                                // is cancelled or the wait throws. Otherwise later taps would
                                // stay ignored.
                                checking.value = false
                            }
                        }
                    }
                },
                onOpenDetails = { nav.go(AppDestination.ReportDetails) },
                onOpenHelp = { nav.go(AppDestination.Help) },
                onOpenIranApps = { nav.go(AppDestination.IranApps) },
                onOpenConnect = { nav.back() },
            )
        }
    // effectiveMode combines the user's setting with the remote off flag before it reaches the
    // report.
    ConnectionReportScreen(
        vm.reportUiState(
            recorder, events, checking.value, checkedAt.value,
            siteRules.effectiveMode(vm.siteRulesRemotelyOff),
        ),
        actions,
    )
}

/**
 * Keeps the report-details destination in this slot family by delegating straight to
 * ReportDetailsSlot.
 */
@Composable
fun ConnectionDetailsSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    ReportDetailsSlot(vm, nav)
}

/** No OS VPN consent is needed on this platform. */
private fun vpnConsentNeeded(context: Context): Boolean = false

/** Reads the recent config-health records off the main thread and maps the newest into report events. */
private suspend fun loadReportEvents(context: Context): List<ReportEvent> =
    withContext(Dispatchers.IO) {
        // A failing read becomes an empty list, so the report shows no events instead of failing;
        // if 40 records map to only 3 events, 3 are shown.
        runCatching { ConfigHealthReporter.recentEvents(context, limit = 40) }
            .getOrDefault(emptyList())
            .sortedWith(ConfigHealthNewestFirst())
            .mapNotNull { ReportEvent.from(it) }
            .take(REPORT_EVENTS)
    }

// ---- UiState projection --------------------------------------------------

/** Projects status, selection and proof into the one view-state the screen reads. */
fun VeldarioAppViewModel.connectUiState(
    consentNeeded: Boolean = true,
    siteRulesMode: SiteRulesMode = SiteRulesMode.Off,
): ConnectUiState {
    // Every field is read fresh from the view model, so each call reflects the current status and
    // selection.
    val status = connectionStatus()
    // The headline copy depends on the status, Manual mode and whether consent is needed.
    val headline = ConnectionCopy.of(status, serversManualMode, consentNeeded)
    val location = selectedLocation()
    val service = selectedService()
    val stats = liveStats()
    val proof = exitProof()
    // The exit proof shows only while connected.
    val exit = if (status.state == ConnectionState.Connected) proof else null
    val banner = connectBanner(status, dismissedBanners)
    val unread = unreadNotifications()
    // The warm-up hint shows only while smart routing is on and routes have never been warmed.
    val showWarmupHint = iranSmartRouting && !routesWarmedOnce
    // Loading covers both the time before uiState arrives and a status disabled for Loading.
    val shellLoading = uiState == null || status.disabledReason == DisabledReason.Loading
    // Counts in-scope subscriptions that can start a VPN; smart choice needs more than one, so two
    // startable accounts enable it and one does not.
    val validAccounts = inAccountScope(uiState?.subscriptions.orEmpty())
        .count { canStartVpn(it) }
    // exitIp uses siteRulesMode, which stays at its Off default when ConnectTabSlot calls this.
    return ConnectUiState(
        status = status,
        copy = headline,
        location = location,
        service = service,
        live = stats,
        exit = exit,
        banner = banner,
        unreadNotifications = unread,
        showRouteWarmupHint = showWarmupHint,
        loading = shellLoading,
        smartChoiceAvailable = validAccounts > 1,
        updatePill = updatePill(),
        switchAccountId = switchAccountTarget(),
        exitIp = exitIpUi(status, siteRulesMode),
    )
}

// ---- Connect banner projection -------------------------------------------

/** Only https:// and tg:// links pass; anything else yields no CTA button. */
fun safeCtaUrl(url: String?): String? {
    // Trimming comes first, so a URL with leading spaces and an upper-case "HTTPS" prefix passes
    // and is returned trimmed, with its case unchanged.
    val trimmed = url?.trim() ?: return null
    return if (trimmed.startsWith("https://", ignoreCase = true) ||
        trimmed.startsWith("tg://", ignoreCase = true)
    ) {
        trimmed
    } else {
        null
    }
}

/**
 * Collects every banner that applies, in priority order, and lets pickBanner choose one given the
 * dismissed keys; returns null before uiState has loaded.
 */
fun VeldarioAppViewModel.connectBanner(
    status: ConnectionStatus,
    dismissed: Set<String>,
): ConnectBanner? {
    val state = uiState ?: return null
    val service = selectedService()
    // The full "Config inactive" blocker already covers these states — never
    // stack a second banner on top of it.
    val expiredBlocks =
        status.state == ConnectionState.Disabled &&
                (status.disabledReason == DisabledReason.Expired ||
                        status.disabledReason == DisabledReason.OutOfData)
    // Computed once because the same promo can rank at the top (strong) or below the announcement
    // (weak).
    val promo = buyPromo(service)
    // Candidates are added in priority order.
    val candidates =
        buildList {
            // A strong promo goes first.
            if (promo != null && promo.strong) add(promo)
            // Example: an expired service whose status is Disabled for Expired sets expiredBlocks,
            // so no Expired banner is added.
            if (service != null && (service.expired || service.outOfData) && !expiredBlocks &&
                // An ended promo takes the Expired banner's place.
                (promo == null || !promo.ended)
            ) {
                add(ConnectBanner.Expired(service))
            }
            // Excludes expired or out-of-data services, so ExpiringSoon and Expired are never both
            // candidates.
            if (service != null && service.expiringSoon && !service.expired && !service.outOfData) {
                add(ConnectBanner.ExpiringSoon(service))
            }
            // A non-null dashboard error adds a PanelOffline banner carrying that error.
            dashboardError?.let { add(ConnectBanner.PanelOffline(it)) }
            if (fasterServerNudgeVisible) add(ConnectBanner.FasterRoute)
            // Announcement CTA links are filtered through safeCtaUrl; a rejected link leaves the
            // banner without a CTA button.
            announcementStripNotification(state.notifications)?.let { notification ->
                add(
                    ConnectBanner.Announcement(
                        id = notification.id,
                        title = notificationTitleLabel(notification, languageTag),
                        detail = notificationDetailLabel(notification, languageTag),
                        ctaLabel = notification.ctaLabel,
                        ctaUrl = safeCtaUrl(notification.ctaUrl),
                    )
                )
            }
            // A weak promo ranks below the announcement.
            if (promo != null && !promo.strong) add(promo)
            // A gift offer ranks below both promos and announcements.
            giftOfferBanner()?.let { add(it) }
            // Added only while notification permission is blocked; its action opens the
            // notification settings.
            if (notificationPermissionBlocked) add(ConnectBanner.NotificationsOff)
            // Ads come last: the first one that is unplaced or placed on the home banner.
            state.ads
                .firstOrNull { it.placement.isBlank() || it.placement == "home_banner" }
                ?.let { ad ->
                    add(
                        ConnectBanner.Ad(
                            id = ad.id,
                            adId = ad.adId,
                            title = ad.title,
                            text = ad.text,
                            imageUrl = ad.imageUrl,
                            ctaLabel = ad.ctaLabel,
                            ctaUrl = safeCtaUrl(ad.ctaUrl),
                        )
                    )
                }
        }
    // Candidate order reaches the screen only through pickBanner, which also receives the keys
    // added by onBannerDismiss.
    return pickBanner(candidates, dismissed)
}

// ---- Report projection ----------------------------------------------------

/** Assembles the report screen state; the exit proof shows only while connected. */
internal fun VeldarioAppViewModel.reportUiState(
    recorder: SessionRecorder,
    events: List<ReportEvent>,
    checking: Boolean,
    checkedAtMillis: Long?,
    siteRulesMode: SiteRulesMode = SiteRulesMode.Off,
): ConnectionReportUiState {
    // Reads the same status, location and proof sources as connectUiState, so both screens agree
    // on the connection.
    val status = connectionStatus()
    val location = selectedLocation()
    val proof = exitProof()
    // Throughput comes from the recorder's samples, and checking and checkedAtMillis come from the
    // slot's remembered state.
    return ConnectionReportUiState(
        status = status,
        location = location,
        exit = if (status.state == ConnectionState.Connected) proof else null,
        live = liveStats(),
        throughput = recorder.samples,
        events = events,
        iranSmartRouting = iranSmartRouting,
        siteRulesMode = siteRulesMode,
        fasterRouteSuggested = fasterServerNudgeVisible,
        checking = checking,
        checkedAtMillis = checkedAtMillis,
    )
}

// ---- Actions --------------------------------------------------------------

fun VeldarioAppViewModel.onBannerAction(banner: ConnectBanner, nav: ShellNavigator) {
    // Expired and ExpiringSoon both open the renew handoff for that banner's subscription;
    // PanelOffline retries by reloading.
    when (banner) {
        is ConnectBanner.Expired -> nav.go(AppDestination.RenewHandoff(banner.service.subscriptionId))
        is ConnectBanner.ExpiringSoon -> nav.go(AppDestination.RenewHandoff(banner.service.subscriptionId))
        is ConnectBanner.Update -> nav.go(AppDestination.Update)
        is ConnectBanner.PanelOffline -> reload()
        ConnectBanner.FasterRoute -> acceptFasterServer()
        is ConnectBanner.Announcement -> {
            // The announcement is dismissed even without a CTA link, so tapping one always clears
            // it.
            banner.ctaUrl?.let { openLink(it) }
            dismissAnnouncement(banner.id)
        }
        ConnectBanner.NotificationsOff ->
            emit(AppEvent.OpenNotificationSettings)
        is ConnectBanner.BuyPromo -> openStore()
        is ConnectBanner.GiftOffer -> nav.go(AppDestination.Gift)
        // Report the click, then open the link if it passed safeCtaUrl.
        is ConnectBanner.Ad -> {
            // The click is reported even when the ad's link was rejected and nothing opens.
            reportAppEvent("ad", banner.adId, "click")
            banner.ctaUrl?.let { openLink(it) }
        }
    }
}

/**
 * Every banner's key is added first, so the next connectBanner call can pass it to pickBanner;
 * some types also clear their source.
 */
fun VeldarioAppViewModel.onBannerDismiss(banner: ConnectBanner) {
    dismissedBanners.add(banner.key)
    when (banner) {
        is ConnectBanner.Announcement -> dismissAnnouncement(banner.id)
        ConnectBanner.FasterRoute -> dismissFasterServer()
        is ConnectBanner.GiftOffer -> store.closeGiftCard()
        else -> Unit
    }
}

/** Reports an ad's impression only the first time it is shown. */
fun VeldarioAppViewModel.onBannerShown(banner: ConnectBanner) {
    if (banner !is ConnectBanner.Ad) return
    // Keyed on the ad id, so each ad is counted once however often the banner recomposes.
    if (AppEventLog.firstTime(this, "ad:${banner.adId}:impression")) {
        reportAppEvent("ad", banner.adId, "impression")
    }
}

/**
 * Connects to the best startable subscription in the background; it does nothing when no
 * subscription can start or no best location is found.
 */
fun VeldarioAppViewModel.connectSmartChoice() {
    launch {
        val validSubs = inAccountScope(uiState?.subscriptions.orEmpty()).filter { canStartVpn(it) }
        if (validSubs.isEmpty()) return@launch
        // Leave Manual mode first and give the switch a short moment to
        // settle before reading the route stats.
        if (serversManualMode) {
            setManualMode(false)
            // If the switch takes longer than MODE_SETTLE_MS, the wait is cut off and the stats are read
            // anyway.
            withTimeoutOrNull(MODE_SETTLE_MS) { awaitServersManualModeOff(this@connectSmartChoice) }
        }
        // If the route stats fail to load, ranking proceeds with an empty map.
        val stats = runCatching { routeStatsSource() }.getOrDefault(emptyMap())
        val real = realLatencyBySubscription(validSubs, stats)
        val options =
            buildLocationOptions(
                validSubs,
                real,
                stats,
                selectedSubscriptionId = selectedProfile?.subscriptionId,
            )
        val current = chosenProfile
        val connected =
            current?.subscriptionId?.let { siblingIds(it) }.orEmpty()
        val subscriptionsById = validSubs.associateBy { it.id }
        val ranked = options.map { it.asDialed(connected, subscriptionsById, stats) }
        // Tries the dialed ranking first; otherwise it takes the top country from the raw options
        // and uses that country's dialed entry, and stops if neither yields one.
        val best =
            smartLocation(ranked)
                ?: smartLocation(options)?.let { top ->
                    ranked.firstOrNull { it.country == top.country }
                }
                ?: return@launch
        // Stops if the best entry names a subscription outside the startable set.
        val subscription = subscriptionsById[best.bestSubscriptionId] ?: return@launch
        // Launch, never await, so connectTo starts right away.
        val label = Copy(best.country.persianName, best.country.englishName)
        val conn = connectionStatus()
        // Already live on one of the best location's ranked subscriptions: it only shows a
        // snackbar and does not reconnect.
        if (
            conn.state.isLive &&
            best.rankedSubscriptionIds.contains(vpnStatus.subscriptionId)
        ) {
            launch { showAlreadySmartSnackbar(this@connectSmartChoice) }
            return@launch
        }
        launch { showSmartConnectingSnackbar(this@connectSmartChoice, label) }
        // Runs inside the outer coroutine, right after the snackbar coroutine is launched.
        connectTo(subscription)
    }
}
