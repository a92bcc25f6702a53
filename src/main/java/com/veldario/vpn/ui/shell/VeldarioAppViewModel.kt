/*
 * Holds the app shell's state for a Compose UI and drives the VPN connect flow. Preference and
 * tunnel-status flows are copied into snapshot state through asState. Observers started in the
 * second init block watch that state with snapshotFlow and run dashboard reloads, live metrics,
 * foreground work and phase handling. A connect request goes through connect, the disclosure check
 * and then startVpn, which plans profiles with planFor, saves the first one and emits
 * AppEvent.StartVpn for the host. The update, speed-test, billing, Telegram-pair and store
 * controllers are built as properties and read this ViewModel's state back through lambdas.
 */
package com.veldario.vpn.ui.shell

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veldario.vpn.core.cache.ConfigHealthStat
import com.veldario.vpn.core.config.routeKeyForSubscription
import com.veldario.vpn.core.data.VeldarioRepository
import com.veldario.vpn.core.data.LocalAppPreferences
import com.veldario.vpn.core.data.SubscriptionAutoRefresh
import com.veldario.vpn.core.data.VpnPlanSnapshot
import com.veldario.vpn.core.data.VpnPlanStoreProvider
import com.veldario.vpn.core.model.DashboardState
import com.veldario.vpn.core.model.FinalMaskMode
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.network.LiveConnectionMeasurement
import com.veldario.vpn.core.network.LiveConnectionMetricsSampler
import com.veldario.vpn.core.update.UpdateLockStore
import com.veldario.vpn.core.update.UpdateVerdict
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.core.vpn.VpnConnectionSnapshot
import com.veldario.vpn.core.vpn.throttleLiveStats
import com.veldario.vpn.platform.Context
import com.veldario.vpn.ui.account.accountScopeIds
import com.veldario.vpn.ui.account.siblingIds
import com.veldario.vpn.ui.connection.PendingConnect
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.model.ServiceSummary
import com.veldario.vpn.ui.screens.accountActionBlockReason
import com.veldario.vpn.ui.screens.canStartVpn
import com.veldario.vpn.ui.screens.canStartVpnForAccount
import com.veldario.vpn.ui.screens.languageAwareText
import com.veldario.vpn.ui.screens.liveMetricsSessionKey
import com.veldario.vpn.ui.screens.pendingVpnStartSubscriptionForAccount
import com.veldario.vpn.ui.screens.serviceActionBlockReason
import com.veldario.vpn.ui.screens.uiSafeErrorMessage
import com.veldario.vpn.ui.screens.vpnDisclosureRequired
import com.veldario.vpn.ui.screens.vpnProfileForAccount
import com.veldario.vpn.ui.screens.VpnUiState
import com.veldario.vpn.ui.store.StoreController
import com.veldario.vpn.ui.store.storeController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlin.jvm.internal.Ref

/**
 * Shared app shell state: preferences, VPN status, the dashboard load, navigation, overlays and
 * the connect flow.
 */
class VeldarioAppViewModel(
    internal val appContext: Context,
    val repository: VeldarioRepository,
    val preferences: LocalAppPreferences,
    statusFlow: StateFlow<VpnConnectionSnapshot> = VeldarioVpnStatusStore.snapshots,
    /** Builds the ranked route plan for a chosen service. */
    private val planFor: suspend (
        Subscription,
        List<Subscription>,
        String?,
        Set<String>,
    ) -> List<VpnProfile> = { subscription, all, pin, account ->
        planChoice(appContext, repository, preferences, subscription, all, pin, account)
    },
    internal val loadPlan: () -> VpnPlanSnapshot? = { VpnPlanStoreProvider.get(appContext).load() },
    internal val clearPlan: () -> Unit = { VpnPlanStoreProvider.get(appContext).clear() },
    internal val routeStatsSource: suspend () -> Map<String, ConfigHealthStat> =
        { routeStats(appContext) },
    val walletReceiptEnabled: Boolean = false,
    selfUpdateEnabled: Boolean = true,
    updateCheck: (suspend () -> UpdateVerdict)? = null,
    updateStore: UpdateLockStore? = null,
    updateCurrentCode: Int = 690,
    internal val updateCurrentName: String = "3.0.2",
    internal val backgroundSync: Boolean = true,
    private val accountEffects: AccountEffects? =
        if (backgroundSync) AccountEffects.android(appContext, preferences) else null,
    internal val autoRefresh: SubscriptionAutoRefresh? =
        if (backgroundSync) SubscriptionAutoRefresh.shared else null,
    telegramPairDeps: TelegramPairDeps = TelegramPairDeps.android(appContext),
) : ViewModel() {

    // Runs before any state holder below is created, because Kotlin runs init blocks and property
    // initializers in declaration order.
    init {
        SnapshotNotifier.ensureStarted()
    }

    // One host state is shared by the update and billing controllers and by every failure path
    // here, so their snackbars queue in one place.
    val snackbarHostState = SnackbarHostState()

    /** One-shot events for the host; each event is received by a single collector. */
    private val eventChannel = Channel<AppEvent>(Channel.BUFFERED)
    // The channel has a buffer, so events sent before the host starts collecting wait in it
    // instead of being lost.
    val events: Flow<AppEvent> = eventChannel.receiveAsFlow()

    internal fun emit(event: AppEvent) {
        // trySend never suspends, so emit can be called from plain UI callbacks and from the
        // controllers' lambdas; its result is not checked.
        eventChannel.trySend(event)
    }

    /** Bridges a Flow to Compose snapshot state owned by this ViewModel. */
    private fun <T> asState(flow: Flow<T>, initial: T, onFirst: (() -> Unit)? = null): State<T> {
        // The holder shows initial until the flow emits, then follows every emission.
        val holder = mutableStateOf(initial)
        // The collector lives in viewModelScope and stops when the ViewModel is cleared. onFirst
        // runs after every emission, not only the first one; the one caller only sets a flag to
        // true, so repeats change nothing.
        viewModelScope.launch { flow.collect { value -> holder.value = value; onFirst?.invoke() } }
        return holder
    }

    // Persisted preferences. Initial values stand in until each flow's first emission.
    var preferencesLoaded by mutableStateOf(false)
        private set
    // Only the language flow flips this flag, so the other preferences below may still hold their
    // initial values when it becomes true.
    val appLanguageTag: String? by asState(preferences.appLanguageTag, null) { preferencesLoaded = true }
    val vpnDisclosureAccepted: Boolean by asState(preferences.vpnDisclosureAccepted, false)
    val themeMode: String? by asState(preferences.themeMode, null)
    val favoriteCountries: Set<String> by asState(preferences.favoriteCountries, emptySet())
    // Reads as true until the stored value arrives.
    val iranSmartRouting: Boolean by asState(preferences.iranSmartRouting, true)
    val excludedApps: Set<String> by asState(preferences.excludedApps, emptySet())
    val selectedVpnSubscriptionId: String? by
        asState(preferences.selectedVpnSubscriptionId, null)
    val selectedVpnProfileId: String? by
        asState(preferences.selectedVpnProfileId, null)
    val serversManualMode: Boolean by asState(preferences.serversManualMode, false)
    val automaticSwitchEnabled: Boolean by asState(preferences.automaticSwitchEnabled, false)
    val killSwitchEnabled: Boolean by asState(preferences.vpnKillSwitchEnabled, false)
    val quicMode: String by asState(preferences.quicMode, "auto")
    val feedMuxEnabled: Boolean by asState(preferences.feedMuxEnabled, false)
    val finalMaskEnabled: Boolean by asState(preferences.finalMaskEnabled, true)
    val finalMaskMode: FinalMaskMode by
        asState(preferences.finalMaskMode.map { it ?: FinalMaskMode.Smart }, FinalMaskMode.Smart)
    val finalMaskUnsafeTls: Boolean by asState(preferences.finalMaskUnsafeTls, false)
    // Starting at true keeps the routes-warmed observer in observeVpnStatus false until the real
    // stored value is known.
    val routesWarmedOnce: Boolean by asState(preferences.routesWarmedOnce, true)
    // Starting at true means the tutorial is treated as seen until the stored value says
    // otherwise.
    val onboardingTutorialSeen: Boolean by asState(preferences.onboardingTutorialSeen, true)

    /** Saved language tag, Persian until one is stored. */
    val languageTag: String get() = appLanguageTag ?: "fa"
    // Passes the raw tag, which may be null, to AppLanguage.fromTag, not languageTag with its "fa"
    // fallback.
    val language: AppLanguage get() = AppLanguage.fromTag(appLanguageTag)

    /** Live tunnel status, rate-limited by [throttleLiveStats]. */
    val vpnStatus: VpnConnectionSnapshot by asState(
        statusFlow.throttleLiveStats(),
        statusFlow.value,
    )
    // UI-side connection state. In this file it is written by startVpn, cancelConnect and
    // clearAccountScopedUiState, and it is kept apart from the service-reported vpnStatus.phase.
    internal var vpnState by mutableStateOf(VpnUiState.Disconnected)
    // startVpn moves this from Choosing to Preparing. disconnect, cancelConnect, the preparing
    // watchdog and a failed start clear it.
    var pendingConnect by mutableStateOf<PendingConnect?>(null)
        internal set

    var dashboard by mutableStateOf<DashboardState?>(null)
        private set
    var dashboardError by mutableStateOf<String?>(null)
        private set
    // Hands out a token for each dashboard load through start(). loadDashboard applies a result
    // only when land accepts its token, and clearAccountScopedUiState calls invalidate.
    private val dashboardLoads = DashboardLoadOrder()

    /** Bumped by [reload] to re-run the dashboard load. */
    private var reloadKey by mutableIntStateOf(0)

    var authBusy by mutableStateOf(false)
        internal set
    var authMessage by mutableStateOf<String?>(null)
        internal set
    var pendingSessionToken by mutableStateOf<String?>(null)
        private set
    var pendingEmailVerificationToken by mutableStateOf<String?>(null)
        private set
    var renewSubscriptionId by mutableStateOf<String?>(null)
        private set

    // Queue of destinations that have no overlay form; navigate appends to it and the navigator
    // reads from it.
    val navigationRequests = mutableStateListOf<AppDestination>()
    var overlay by mutableStateOf<ShellOverlay?>(null)
        private set
    var deviceOnline by mutableStateOf(true)
        private set
    var welcomeDismissed by mutableStateOf(false)
        private set
    var signInRequested by mutableStateOf(false)
        private set
    var notificationPermissionBlocked by mutableStateOf(false)
        private set
    val dismissedBanners = mutableStateSetOf<String>()
    internal var awaitingRenewalReturn by mutableStateOf(false)

    /** Remembers that a renewal was handed off so its return can be picked up. */
    internal fun markAwaitingRenewal() {
        awaitingRenewalReturn = true
        // Sets the in-memory flag and also records the handoff through PendingRenewal with the app
        // context.
        PendingRenewal.mark(appContext)
    }

    var showTutorialManually by mutableStateOf(false)
        private set
    private var selection by mutableStateOf<VpnProfile?>(null)

    var selectedProfile: VpnProfile?
        get() = selection
        internal set(value) {
            // Every assignment, null included, clears borrowedRoute first, so a route borrowed for
            // the old selection is not kept with the new one.
            borrowedRoute.clear()
            selection = value
        }

    // clearAccountScopedUiState resets this to false.
    internal var selectionSettled by mutableStateOf(false)

    // Wall-clock deadline in epoch milliseconds. switchTo and acceptFasterServer set it to now
    // plus 15 000, for example 1 000 000 becomes 1 015 000.
    internal var switchInFlightUntilMillis by mutableLongStateOf(0L)

    /** Service waiting in the disclosure sheet before it may start. */
    var pendingVpnSubscription by mutableStateOf<Subscription?>(null)
        internal set
    internal val metricsSampler = LiveConnectionMetricsSampler()

    var liveMeasurement by mutableStateOf<LiveConnectionMeasurement?>(null)
        internal set

    /** Session-local dismissal of the faster-server nudge. */
    var fasterNudgeDismissed by mutableStateOf(false)
        internal set

    // Set only by onResumeChanged. Three foreground observers and the live-metrics observer are
    // keyed on it.
    private var resumed by mutableStateOf(false)

    /** Counts transitions into the foreground. */
    internal var resumeEpoch: Int = 0

    // Left for the quiet-refresh code to read and write; it is null at start.
    internal var quietRefreshStamp: String? = null

    internal val update = run {
        // An injected updateStore wins. Otherwise a store is created only when self-update is
        // enabled, and any exception from creating it leaves the store null.
        val store = updateStore ?: if (selfUpdateEnabled) {
            runCatching { UpdateLockStore.of(appContext) }.getOrNull()
        } else {
            null
        }
        // An injected check is used as given. Otherwise the default check is built from the
        // current version code and this ViewModel.
        val check: suspend () -> UpdateVerdict =
            updateCheck ?: UpdateVerdictCheck(updateCurrentCode, this)::invoke
        // The lambdas are read on each call, so the controller always sees the current language
        // and tunnel phase. It can also connect and disconnect through this ViewModel.
        AppUpdateController(
            appContext, viewModelScope, snackbarHostState, { languageTag },
            { vpnStatus.phase }, ::emit,
            enabled = selfUpdateEnabled,
            currentCode = updateCurrentCode,
            store = store,
            verdictChecker = check,
            connect = { connectSelected() },
            disconnect = { disconnect() },
        )
    }

    // The dashboard, the connected gate and the account scope are passed as lambdas, so the
    // controller reads live values and not copies taken at construction.
    internal val speedTest = SpeedTestController(
        appContext, viewModelScope, repository, { dashboard }, { benchmarkConnectedGate },
        { accountScopeIds() },
    )

    // Gets live dashboard and block-reason readers plus emit and navigate, so billing flows can
    // raise events and change screens.
    internal val billing = BillingController(
        appContext, viewModelScope, repository, snackbarHostState, { languageTag }, { dashboard },
        { accountBlockReason },
        ::emit, ::navigate, walletReceiptEnabled,
    )

    internal val telegramPair = telegramPairController(telegramPairDeps)

    internal val store: StoreController = storeController(appContext, backgroundSync)

    // Placed after the controller properties, so the observers never see uninitialized
    // controllers; loadDashboard, for example, reads telegramPair.
    init {
        observeVpnStatus()
        observeDashboardReload()
        observeSelection()
        observeLiveMetrics()
        observeAccountSideEffects()
        observeForeground()
    }

    /** Dashboard with locally known invoices and payments merged in. */
    val uiState: DashboardState?
        get() = dashboard?.withLocalBilling(billing.localInvoices, billing.localPayments)

    /** Reason the signed-in account may not act, or null. */
    val accountBlockReason: String?
        get() = dashboard?.user?.let {
            // Null while the dashboard or its user is missing.
            accountActionBlockReason(it, languageTag)
        }

    val visibleSelectedProfile: VpnProfile?
        get() = vpnProfileForAccount(accountBlockReason, selectedProfile)

    val liveMetricsSessionKey: String?
        get() = liveMetricsSessionKey(vpnStatus, selectedProfile)

    /** True while the tunnel is connecting, reconnecting or connected. */
    val benchmarkConnectedGate: Boolean
        get() = vpnStatus.phase == VpnConnectionPhase.Connecting ||
            vpnStatus.phase == VpnConnectionPhase.Reconnecting ||
            vpnStatus.phase == VpnConnectionPhase.Connected

    val pendingStartSubscription: Subscription?
        get() = uiState?.let {
            // Checks the parked service against the loaded account; it is null until a dashboard
            // exists.
            pendingVpnStartSubscriptionForAccount(it.user, it.subscriptions, pendingVpnSubscription)
        }

    val fasterServerNudgeVisible: Boolean
        get() = vpnState == VpnUiState.Connected &&
            vpnStatus.fasterServerBestKbps != null && !fasterNudgeDismissed

    /** Subscription that owns the visible selected profile. */
    val selectedSubscription: Subscription?
        get() {
            // Returns null when no profile is visible or when its subscription is not in the
            // merged dashboard.
            val id = visibleSelectedProfile?.subscriptionId ?: return null
            return uiState?.subscriptions?.firstOrNull { it.id == id }
        }

    private fun observeVpnStatus() {
        // Keyed on phase + profile + error only, so live counter ticks don't re-fire it.
        viewModelScope.launch {
            // collectLatest cancels a handler still running when the phase, profile or error
            // changes again.
            snapshotFlow { Triple(vpnStatus.phase, vpnStatus.profileId, vpnStatus.error) }
                .distinctUntilChanged()
                .collectLatest(VpnStatusPhaseHandler(this@VeldarioAppViewModel)::invoke)
        }
        viewModelScope.launch {
            // Emits only when the flag changes, for example false to true once the tunnel connects
            // while routes are not yet marked warmed.
            snapshotFlow { vpnStatus.phase == VpnConnectionPhase.Connected && !routesWarmedOnce }
                .distinctUntilChanged()
                .collect(RoutesWarmedCollector(this@VeldarioAppViewModel))
        }
        viewModelScope.launch {
            // Fires on a new profile or a new connect time, so each fresh connection is seen once.
            snapshotFlow { vpnStatus.profileId to vpnStatus.connectedAtMillis }
                .distinctUntilChanged()
                .collect(NudgeDismissCollector(this@VeldarioAppViewModel))
        }
    }

    private fun observeDashboardReload() {
        // collectLatest: a newer reload cancels the one in flight.
        viewModelScope.launch {
            // The second element is only "a language tag exists". Going from null to "en" re-runs
            // the load, but going from "en" to "fa" does not. Bumping reloadKey always re-runs it.
            snapshotFlow { reloadKey to (appLanguageTag != null) }
                .distinctUntilChanged()
                .collectLatest { reloadDashboardIfLanguageChosen(it) }
        }
        launchSubscriptionAutoRefresh()
    }

    internal suspend fun loadDashboard(quiet: Boolean = false): Boolean {
        // The old dashboard is captured before the request; it decides whether the error is
        // cleared now and whether a failure shows a snackbar.
        val previousDashboard = dashboard
        // On a first load a stale error is cleared at once. Later loads keep the old error on
        // screen until the result comes in.
        if (previousDashboard == null) dashboardError = null
        val load = dashboardLoads.start()
        return runCatching { repository.dashboard() }
            .onSuccess {
                // A result that was overtaken is dropped, but the call still reports success.
                if (!dashboardLoads.land(load)) return true
                dashboard = it
                dashboardError = null
                authMessage = null
                // A sign-in request stays open while Telegram pairing is pending, because the
                // pairing may still finish it.
                if (!telegramPair.pending) signInRequested = false
            }
            .onFailure {
                val message = uiSafeErrorMessage(
                    it,
                    languageAwareText(
                        languageTag,
                        "\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062d\u0633\u0627\u0628 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f",
                        "Account data loading failed",
                    ),
                )
                dashboardError = message
                // Quiet reloads fail without a snackbar; the last dashboard stays in place.
                if (previousDashboard != null && !quiet) {
                    viewModelScope.launch { snackbarHostState.showSnackbar(message) }
                }
            }
            .isSuccess
    }

    // Runs in the caller's coroutine, so a reload bump does not cancel it the way collectLatest
    // cancels keyed reloads.
    internal suspend fun reloadNow(quiet: Boolean = false): Boolean = loadDashboard(quiet)

    private fun observeLiveMetrics() {
        viewModelScope.launch {
            // A mutable box that outlives each collectLatest block, so sampleLiveMetrics can keep
            // what it saw last between session or foreground changes; it starts as null.
            val last = Ref.ObjectRef<String?>()
            snapshotFlow {
                liveMetricsSessionKey to resumed
            }.distinctUntilChanged()
                .collectLatest { sampleLiveMetrics(it, last) }
        }
    }

    private fun observeAccountSideEffects() {
        // When background sync is off, accountEffects is null and no account side effects are
        // started.
        accountEffects?.let { launchAccountSideEffects(viewModelScope, it) }
    }

    private fun observeForeground() {
        viewModelScope.launch {
            // A new resume change cancels the previous onForegroundResumed run.
            snapshotFlow { resumed }.distinctUntilChanged().collectLatest(
                { onForegroundResumed(it) },
            )
        }
        viewModelScope.launch {
            snapshotFlow {
                // Re-runs the quiet refresh when the foreground state changes, when the selected
                // service changes, or when the selected service turns expired or out of data.
                val selected = selectedSubscription
                val summary = selected?.let(ServiceSummary.Companion::from)
                Triple(resumed, selected?.id, summary != null && (summary.expired || summary.outOfData))
            }
                .distinctUntilChanged()
                .collectLatest { onQuietRefresh(it) }
        }
        viewModelScope.launch {
            // The test starts only while in the foreground, with no tunnel active or starting and
            // with a dashboard loaded. collectLatest cancels a running test as soon as any of
            // these stops holding.
            snapshotFlow { resumed && !benchmarkConnectedGate && dashboard != null }
                .distinctUntilChanged()
                .collectLatest { runOpportunisticSpeedTest(it) }
        }
    }

    fun onResumeChanged(isResumed: Boolean) {
        // Only a false-to-true change counts. Two true calls in a row raise the epoch once.
        if (isResumed && !resumed) resumeEpoch += 1
        resumed = isResumed
        // The pairing controller is told on every call, repeats included.
        telegramPair.onForegroundChanged(isResumed)
    }

    fun reload() {
        reloadKey += 1
    }

    fun onInboundMobileSessionToken(token: String) {
        pendingSessionToken = token
    }

    fun onInboundEmailVerificationToken(token: String) {
        pendingEmailVerificationToken = token
    }

    fun onInboundImportReference(reference: String) {
        navigate(AppDestination.Import(reference))
    }

    fun onInboundRenewSubscriptionId(subscriptionId: String) {
        navigate(AppDestination.Renew(subscriptionId))
    }

    fun selectRenewTarget(subscriptionId: String?) {
        renewSubscriptionId = subscriptionId
        // Keeps billing's wallet target in step with the renew target, including when it is
        // cleared to null.
        billing.walletRenewSubscriptionId = subscriptionId
    }

    fun requestImportSheet(link: String? = null) {
        navigate(AppDestination.Import(link))
    }

    fun navigate(destination: AppDestination) {
        // Renew destinations set the renew target before they are shown.
        when (destination) {
            is AppDestination.Renew -> selectRenewTarget(destination.subscriptionId)
            is AppDestination.RenewHandoff -> selectRenewTarget(destination.subscriptionId)
            else -> Unit
        }
        // Destinations shown as an overlay open it; the rest are queued for the navigator.
        ShellOverlay.of(destination)?.let { overlay = it } ?: navigationRequests.add(destination)
    }

    fun openOverlay(sheet: ShellOverlay) {
        overlay = sheet
    }

    fun dismissOverlay(sheet: ShellOverlay? = null) {
        // With a specific sheet, only that sheet closes, so a late dismissal of an older sheet
        // does not close a newer one.
        if (sheet == null || overlay == sheet) overlay = null
    }

    fun onDeviceOnlineChanged(online: Boolean) {
        deviceOnline = online
    }

    fun dismissWelcome() {
        welcomeDismissed = true
    }

    fun requestSignIn() {
        // When sign-in is not available, this sets the request to false instead of raising it.
        signInRequested = signInAvailable
    }

    fun cancelSignIn() {
        signInRequested = false
    }

    fun onNotificationPermissionBlocked(blocked: Boolean) {
        notificationPermissionBlocked = blocked
    }

    fun openLink(uri: String) = emit(AppEvent.OpenUri(uri))

    fun openTutorial() {
        showTutorialManually = true
    }

    fun finishTutorial() {
        showTutorialManually = false
        // The tutorial hides at once; the seen flag is saved in the background.
        viewModelScope.launch { preferences.markOnboardingTutorialSeen() }
    }

    fun setLanguage(tag: String) {
        // languageTag changes only when the preference flow emits the saved tag back.
        viewModelScope.launch { preferences.saveAppLanguageTag(tag) }
    }

    /** Starts [subscription], or asks for the VPN disclosure first when it is still required. */
    fun connect(subscription: Subscription) {
        // Does nothing until a dashboard with a user is loaded.
        val user = uiState?.user ?: return
        if (!canStartVpnForAccount(user, subscription)) {
            explainConnectRefusal(subscription)
            return
        }
        // When the disclosure is still required, the service waits in pendingVpnSubscription for
        // the disclosure sheet, and acceptDisclosure starts it later.
        if (vpnDisclosureRequired(vpnDisclosureAccepted)) {
            pendingVpnSubscription = subscription
        } else {
            viewModelScope.launch { startVpn(subscription) }
        }
    }

    /** Connects the selected subscription, or else the first one that can start. */
    fun connectSelected(): Boolean {
        // Returns false only when there is no selected subscription and no subscription can start.
        val subscription = selectedSubscription
            ?: uiState?.subscriptions?.firstOrNull { canStartVpn(it) }
            ?: return false
        connect(subscription)
        return true
    }

    internal fun explainConnectRefusal(subscription: Subscription) {
        // Account-wide reasons come before service reasons, and the generic text is used only when
        // neither applies.
        val message =
            accountBlockReason
                ?: serviceActionBlockReason(subscription, languageTag)
                ?: languageAwareText(
                    languageTag,
                    "\u0641\u0639\u0644\u0627\u064b \u0646\u0645\u06cc\u200c\u062a\u0648\u0627\u0646 \u0628\u0627 \u0627\u06cc\u0646 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0648\u0635\u0644 \u0634\u062f",
                    "This service can't connect right now",
                )
        viewModelScope.launch { snackbarHostState.showSnackbar(message) }
    }

    fun disconnect() {
        // The pending state is cleared here; the host stops the tunnel when it handles StopVpn.
        pendingConnect = null
        emit(AppEvent.StopVpn)
    }

    // Starts very far in the past, so "now minus last tap" always counts as long ago. Half of
    // Long.MIN_VALUE keeps that subtraction from overflowing: now minus about -4.6e18 still fits
    // under Long.MAX_VALUE, about 9.2e18.
    internal var lastConnectTapAtMillis = Long.MIN_VALUE / 2

    /** Bumped by [cancelConnect] so a start already in progress is dropped. */
    private var connectGeneration = 0

    fun dismissDisclosure() {
        pendingVpnSubscription = null
    }

    fun acceptDisclosure() {
        // Reads the service re-checked against the account. When that is null, nothing starts and
        // the parked service stays.
        val subscription = pendingStartSubscription ?: return
        pendingVpnSubscription = null
        viewModelScope.launch {
            // The connection starts even when saving the acceptance fails.
            runCatching { preferences.acceptVpnDisclosure() }
            startVpn(subscription)
        }
    }

    suspend fun startVpn(
        subscription: Subscription,
        pinnedSubscriptionId: String? = null,
        switching: Boolean = false,
    ) {
        // Any running speed test is cancelled before planning, so it does not compete with the new
        // connection.
        speedTest.cancelForConnect()
        // Captured before the suspending planner runs, so a cancelConnect during planning can be
        // detected afterwards.
        val generation = connectGeneration
        // A switch leaves vpnState and pendingConnect alone, so the connected UI stays up while
        // the route changes.
        if (!switching) {
            vpnState = VpnUiState.Starting
            pendingConnect = PendingConnect.Choosing
        }
        runCatching {
            // Manual mode pins the plan to this subscription unless a pin is given.
            val pinned =
                pinnedSubscriptionId ?: subscription.id.takeIf { serversManualMode }
            val candidates = planFor(
                subscription,
                plannableSubscriptions(),
                pinned,
                siblingIds(subscription.id),
            )
            // When the planner ranks nothing, the repository's single profile for this
            // subscription is used.
            val profiles = candidates.ifEmpty { listOf(repository.vpnProfile(subscription.id)) }
            // runCatching is inline, so this return leaves startVpn entirely, skipping onSuccess
            // and onFailure and leaving the state that cancelConnect set.
            if (generation != connectGeneration) return
            // The first profile is the top-ranked one, and it becomes the saved selection.
            selectedProfile = profiles.first()
            selectedProfile?.let { preferences.saveSelectedVpnProfile(it.subscriptionId, it.id) }
            if (!switching) {
                pendingConnect = PendingConnect.Preparing
                // Drops the preparing state if no tunnel came up in time.
                viewModelScope.launch {
                    // After 10 s the preparing state is cleared only if it is still Preparing and
                    // the tunnel is still Disconnected; a tunnel that came up keeps its state.
                    delay(PREPARING_WATCHDOG_MS)
                    if (pendingConnect == PendingConnect.Preparing &&
                        vpnStatus.phase == VpnConnectionPhase.Disconnected
                    ) {
                        pendingConnect = null
                    }
                }
            }
            // The full ranked list goes to the host, not only the selected first profile.
            emit(AppEvent.StartVpn(profiles))
        }.onSuccess {
            if (!switching) vpnState = VpnUiState.Starting
        }.onFailure {
            if (!switching) {
                vpnState = VpnUiState.Disconnected
                pendingConnect = null
            }
            snackbarHostState.showSnackbar(
                uiSafeErrorMessage(
                    it,
                    languageAwareText(
                        languageTag,
                        "\u0627\u062a\u0635\u0627\u0644 VPN \u0634\u0631\u0648\u0639 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f",
                        "VPN connection start failed",
                    ),
                ),
            )
        }
    }

    /** Cancels a start in progress, stopping the tunnel if one is already up. */
    fun cancelConnect() {
        // Any startVpn already past its generation check still emits, but one still planning
        // returns at that check.
        connectGeneration += 1
        pendingConnect = null
        // When a tunnel exists, the host stops it and vpnState follows from its status. With no
        // tunnel there is nothing to stop, so the UI is reset here.
        if (vpnStatus.phase != VpnConnectionPhase.Disconnected) emit(AppEvent.StopVpn)
        else vpnState = VpnUiState.Disconnected
    }

    fun clearPendingConnect() {
        pendingConnect = null
    }

    fun switchTo(subscription: Subscription) {
        // The switch pins the plan to the target subscription's own id.
        switchInFlightUntilMillis = System.currentTimeMillis() + SWITCH_IN_FLIGHT_WINDOW_MS
        viewModelScope.launch { startVpn(subscription, subscription.id, switching = true) }
    }

    /** Loads and stores the profile for [subscription]; null after a reported failure. */
    suspend fun select(subscription: Subscription): VpnProfile? {
        // Failures are shown in a snackbar and turned into a null return; success updates both the
        // selection and the saved preference.
        return runCatching { repository.vpnProfile(subscription.id) }
            .onSuccess {
                selectedProfile = it
                preferences.saveSelectedVpnProfile(it.subscriptionId, it.id)
            }
            .onFailure {
                snackbarHostState.showSnackbar(
                    uiSafeErrorMessage(
                        it,
                        languageAwareText(
                            languageTag,
                            "\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0627\u062a\u0635\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f",
                            "Config loading failed",
                        ),
                    ),
                )
            }
            .getOrNull()
    }

    /** Selects [subscription] and saves it as the manual pin. */
    suspend fun pin(subscription: Subscription): VpnProfile? {
        val profile = select(subscription) ?: return null
        // The manual pin is saved only after the profile loaded, so a failed load leaves the
        // previous pin in place.
        preferences.saveManualPin(subscription.id, routeKeyForSubscription(subscription))
        return profile
    }

    val tunnelActiveForSwitch: Boolean
        get() = vpnState == VpnUiState.Connected ||
            vpnState == VpnUiState.Starting ||
            vpnState == VpnUiState.Reconnecting

    fun acceptFasterServer() {
        // The nudge is dismissed before the search, so it hides whether or not a candidate turns
        // up.
        fasterNudgeDismissed = true
        viewModelScope.launch {
            // When no best rate is reported, 0 is passed as the current best.
            val currentBestKbps = vpnStatus.fasterServerBestKbps ?: 0L
            val candidate = fasterServerCandidate(currentBestKbps)
            if (candidate != null) {
                switchInFlightUntilMillis = System.currentTimeMillis() + SWITCH_IN_FLIGHT_WINDOW_MS
                startVpn(candidate, switching = true)
            } else {
                snackbarHostState.showSnackbar(
                    languageAwareText(
                        languageTag,
                        "\u0641\u0639\u0644\u0627\u064b \u0645\u0633\u06cc\u0631 \u0633\u0631\u06cc\u0639\u200c\u062a\u0631\u06cc \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f",
                        "No faster server is available right now",
                    ),
                )
            }
        }
    }

    fun dismissFasterServer() {
        fasterNudgeDismissed = true
    }

    /** Restarts a live tunnel so changed settings apply; otherwise asks the user to reconnect. */
    internal suspend fun reconnectToApply() {
        val active = tunnelActiveForSwitch
        val dashboard = uiState ?: return
        // Maps the chosen profile back to its subscription in the merged dashboard; it is null
        // when either is missing.
        val chosenSub = chosenProfile?.subscriptionId
            ?.let { id -> dashboard.subscriptions.firstOrNull { it.id == id } }
        // Restarts only a live tunnel whose subscription the account may still start. That restart
        // is not a switch, so the UI goes back to Starting.
        if (active && chosenSub != null && canStartVpnForAccount(dashboard.user, chosenSub)) {
            startVpn(chosenSub)
            return
        }
        // With no live tunnel there is nothing to reapply, so nothing is shown.
        if (active) {
            snackbarHostState.showSnackbar(
                languageAwareText(
                    languageTag,
                    "\u0628\u0631\u0627\u06cc \u0627\u0639\u0645\u0627\u0644 \u062a\u063a\u06cc\u06cc\u0631\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u0635\u0644 \u0634\u0648\u06cc\u062f",
                    "Reconnect to apply",
                ),
            )
        }
    }

    /** Stops the tunnel and drops every piece of UI state that belongs to the current account. */
    internal suspend fun clearAccountScopedUiState() {
        // The tunnel is stopped first, before the selection and profile it uses are cleared.
        emit(AppEvent.StopVpn)
        selectedProfile = null
        selectionSettled = false
        preferences.clearSelectedVpnProfile()
        liveMeasurement = null
        pendingVpnSubscription = null
        pendingConnect = null
        billing.reset()
        vpnState = VpnUiState.Disconnected
        // invalidate is called on the load tracker before dashboard is nulled; loadDashboard
        // checks that tracker through land before applying any result.
        dashboardLoads.invalidate(); dashboard = null; dashboardError = null
        speedTest.reset()
        overlay = null
        // The overlay is cleared first, so the Connect destination is the only overlay left if it
        // has one.
        navigate(AppDestination.Connect)
    }

    internal suspend fun clearSelection() {
        selectedProfile = null
        preferences.clearSelectedVpnProfile()
    }

    internal fun consumeSessionToken() {
        pendingSessionToken = null
    }

    internal fun consumeEmailToken() {
        pendingEmailVerificationToken = null
    }

    internal fun setDashboardNotifications(
        transform: (DashboardState) -> DashboardState,
    ) {
        // Does nothing while no dashboard is loaded.
        dashboard = dashboard?.let(transform)
    }

    /** Removes the given subscriptions from the current dashboard without reloading it. */
    internal fun dropFromDashboard(subscriptionIds: Set<String>) {
        // Filters by id and keeps the order. With ids {"a"}, subscriptions a, b and c become b and
        // c; a null dashboard stays null.
        dashboard = dashboard?.copy(
            subscriptions = dashboard?.subscriptions.orEmpty().filter { it.id !in subscriptionIds },
        )
    }

    internal fun launch(
        block: suspend () -> Unit,
    ) {
        // Lets code outside this class start work in viewModelScope, so it ends when the ViewModel
        // is cleared.
        viewModelScope.launch { block() }
    }

    companion object {
        /**
         * Length of the switch window set by switchTo and acceptFasterServer.
         */
        const val SWITCH_IN_FLIGHT_WINDOW_MS = 15_000L
        const val OPPORTUNISTIC_BENCHMARK_START_DELAY_MS = 4_000L
        const val FASTER_SERVER_MARGIN_MULTIPLE = 2
        const val FASTER_SERVER_MIN_CANDIDATE_KBPS = 2000L
        const val PREPARING_HINT_MS = 1_500L
        /**
         * Delay of the watchdog in startVpn that clears a Preparing state when no tunnel came up.
         */
        const val PREPARING_WATCHDOG_MS = 10_000L
    }
}
