package com.veldario.vpn.ui.shell

import androidx.compose.material3.SnackbarResult
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.model.FinalMaskMode
import com.veldario.vpn.core.model.ImportPreview
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.platform.SystemClock
import com.veldario.vpn.ui.account.accountArea
import com.veldario.vpn.ui.connection.ConnectTapAction
import com.veldario.vpn.ui.screens.canImportServiceForAccount
import com.veldario.vpn.ui.screens.canLoadVpnConfigForAccount
import com.veldario.vpn.ui.screens.canManageServiceLifecycleForAccount
import com.veldario.vpn.ui.screens.canStartVpnForAccount
import com.veldario.vpn.ui.screens.serviceActionBlockReason
import com.veldario.vpn.ui.screens.vpnProfileForCurrentAccountAction
import com.veldario.vpn.ui.screens.importErrorMessage
import com.veldario.vpn.ui.screens.serviceActionSnackbarMessage
import com.veldario.vpn.ui.screens.uiSafeErrorMessage
import com.veldario.vpn.ui.screens.languageAwareText
import com.veldario.vpn.ui.screens.switchTargetCountryLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// User actions of [VeldarioAppViewModel], one function per user-facing operation.

/** Taps on Disconnect/Cancel within this window after a connect tap are ignored. */
internal const val CONNECT_TAP_GUARD_MS = 600L

/**
 * Upper bound of 15 s on waiting for the refreshed config before connecting anyway.
 */
private const val REFRESH_RELOAD_WAIT_MS = 15000L

/** Save the Iran smart-routing setting and reconnect to apply it. */
internal fun VeldarioAppViewModel.setIranSmartRouting(enabled: Boolean) {
    // The save and the reconnect share one coroutine, so the reconnect starts only after the save
    // returns.
    launch {
        preferences.saveIranSmartRouting(enabled)
        reconnectToApply()
    }
}

internal fun VeldarioAppViewModel.setKillSwitch(enabled: Boolean) { launch { preferences.saveVpnKillSwitchEnabled(enabled) } }
internal fun VeldarioAppViewModel.setAutomaticSwitch(enabled: Boolean) { launch { preferences.saveAutomaticSwitchEnabled(enabled) } }
internal fun VeldarioAppViewModel.setFeedMux(enabled: Boolean) { launch { preferences.saveFeedMuxEnabled(enabled) } }

internal fun VeldarioAppViewModel.setQuicMode(mode: String) { launch { preferences.saveQuicMode(mode) } }

internal fun VeldarioAppViewModel.toggleExcludedApp(packageName: String, excluded: Boolean) {
    launch { preferences.toggleExcludedApp(packageName, excluded) }
}

/** Apply the excluded apps to a running tunnel by reconnecting. */
internal fun VeldarioAppViewModel.applyExcludedApps() {
    launch { reconnectToApply() }
}

/**
 * "Optimize for video": switch the QUIC mode to automatic and re-rank the
 * servers by speed. The speed test only runs while disconnected; otherwise
 * the user is asked to disconnect first.
 */
internal fun VeldarioAppViewModel.optimizeForVideo() {
    launch {
        preferences.saveQuicMode("auto")
        // The QUIC mode is saved before this check, so it changes even when the speed test is
        // skipped.
        if (!benchmarkConnectedGate) {
            speedTest.launch(false)
        } else {
            snackbarHostState.showSnackbar(
                languageAwareText(
                    languageTag,
                    "برای سنجش سرعت مسیرها، اول VPN را قطع کنید",
                    "Disconnect first to re-rank by speed",
                ),
            )
        }
    }
}

internal fun VeldarioAppViewModel.setFinalMaskEnabled(enabled: Boolean) {
    launch { preferences.saveFinalMaskEnabled(enabled) }
}
internal fun VeldarioAppViewModel.setFinalMaskMode(mode: FinalMaskMode) {
    launch { preferences.saveFinalMaskMode(mode) }
}
internal fun VeldarioAppViewModel.setFinalMaskUnsafeTls(enabled: Boolean) {
    launch { preferences.saveFinalMaskUnsafeTls(enabled) }
}

internal fun VeldarioAppViewModel.toggleFavoriteCountry(code: String) {
    launch { preferences.toggleFavoriteCountry(code) }
}

/**
 * Flip automatic selection <-> manual pin. Switching back to automatic clears
 * the current pin.
 */
internal fun VeldarioAppViewModel.setManualMode(enabled: Boolean) {
    launch {
        preferences.saveServersManualMode(enabled)
        // The pin is cleared only when switching to automatic; enabling manual mode keeps any
        // existing pin.
        if (!enabled) preferences.clearManualPin()
    }
}

internal fun VeldarioAppViewModel.perform(action: ConnectTapAction, nav: ShellNavigator) {
    val now = SystemClock.elapsedRealtime()
    // Elapsed time since the last Connect, Retry or RefreshAndRetry tap. With a stamp at 10_000
    // ms, a Disconnect at 10_450 gives 450, which is inside the window and ignored; at 10_600 it
    // gives 600, which is outside 0 until 600 and acted on. A negative difference also counts as
    // outside the window.
    val justConnected = (now - lastConnectTapAtMillis) in 0 until CONNECT_TAP_GUARD_MS
    when (action) {
        ConnectTapAction.Connect, ConnectTapAction.Retry -> {
            // Stamp the tap so a quick follow-up Disconnect/Cancel tap is ignored.
            lastConnectTapAtMillis = now
            // Nothing connectable selected: let the user pick a location.
            if (!connectSelected()) nav.go(AppDestination.Locations)
        }
        // Disconnect/Cancel right after a connect tap are treated as part of
        // the same tap and ignored.
        ConnectTapAction.Disconnect -> if (!justConnected) disconnect()
        ConnectTapAction.Cancel -> if (!justConnected) cancelConnect()
        ConnectTapAction.RefreshAndRetry -> {
            // Stamped like Connect, so a Disconnect or Cancel tap right after Refresh & Retry is
            // swallowed too.
            lastConnectTapAtMillis = now
            refreshAndRetry(nav)
        }
        ConnectTapAction.AddSubscription -> nav.go(AppDestination.Import())
        ConnectTapAction.ChooseLocation -> nav.go(AppDestination.Locations)
        ConnectTapAction.Renew -> nav.go(AppDestination.RenewHandoff(renewTargetId()))
        ConnectTapAction.OpenHelp -> nav.go(AppDestination.Help)
        ConnectTapAction.OpenVpnSettings -> emit(AppEvent.OpenSystemSettings(SystemAction.VpnSettings))
        ConnectTapAction.OpenNetworkSettings -> emit(AppEvent.OpenSystemSettings(SystemAction.NetworkSettings))
        ConnectTapAction.None -> Unit
    }
}

/**
 * `REFRESH & RETRY`: refresh the selected service from the backend, wait a
 * bounded time for the refreshed config, then retry the connection. Falls
 * back to the location picker when nothing can be connected.
 */
// Reloads the dashboard, so the retry plans with the refreshed config.
private suspend fun VeldarioAppViewModel.awaitFreshPlanActiveConfig() {
    reloadNow(quiet = true)
}

internal fun VeldarioAppViewModel.refreshAndRetry(nav: ShellNavigator) {
    launch {
        // With no selected subscription the refresh is skipped and the connect below runs at once.
        selectedSubscription?.id?.let { subscriptionId ->
            runCatching { repository.refreshSubscription(subscriptionId) }
                .onSuccess {
                    // Give the refreshed config a bounded window to arrive,
                    // but connect regardless.
                    withTimeoutOrNull(REFRESH_RELOAD_WAIT_MS) { awaitFreshPlanActiveConfig() }
                }
        }
        // Runs after a failed refresh or a timed-out wait as well; neither one blocks the retry.
        if (!connectSelected()) nav.go(AppDestination.Locations)
    }
}

/**
 * Location tap semantics:
 *  - the account can't load this config -> explain why;
 *  - tunnel up   -> switch the running tunnel to the tapped server;
 *  - tunnel down -> select and load the config, then show Connect
 *    (no automatic connect).
 */
internal fun VeldarioAppViewModel.onLocationTapped(subscription: Subscription) {
    val currentState = uiState ?: return
    val langTag = languageTag
    if (!canLoadVpnConfigForAccount(currentState.user, subscription)) {
        launch {
            snackbarHostState.showSnackbar(
                accountBlockReason ?: serviceActionBlockReason(subscription, langTag)
                    ?: languageAwareText(langTag, "اطلاعات اتصال دریافت نشد", "Config loading is not available"),
            )
        }
        return
    }
    // The snackbar is launched in its own coroutine because showSnackbar suspends until dismissed;
    // this lets switchTo start immediately. The switch path never calls select.
    if (tunnelActiveForSwitch) {
        launch {
            snackbarHostState.showSnackbar(
                languageAwareText(
                    langTag,
                    "در حال تغییر مکان به ${switchTargetCountryLabel(subscription, langTag)}…",
                    "Switching to ${switchTargetCountryLabel(subscription, langTag)}…",
                ),
            )
        }
        switchTo(subscription)
        return
    }
    launch {
        // When select yields null, nothing happens: no navigation and no snackbar.
        select(subscription)?.let {
            navigate(AppDestination.Connect)
            snackbarHostState.showSnackbar(
                languageAwareText(langTag, "کانفیگ امن آماده شد", "Secure config is ready"),
            )
        }
    }
}

@Suppress("unused")
internal fun VeldarioAppViewModel.connectTo(subscription: Subscription) {
    // A running tunnel is handed to onLocationTapped, which applies its account check and switch
    // path. A down tunnel is selected and connected without waiting for a separate Connect tap.
    if (tunnelActiveForSwitch) {
        onLocationTapped(subscription)
        return
    }
    launch {
        select(subscription)?.let {
            navigate(AppDestination.Connect)
            connect(subscription)
        }
    }
}

internal fun VeldarioAppViewModel.pinServer(subscription: Subscription) {
    val currentState = uiState ?: return
    val langTag = languageTag
    if (!canLoadVpnConfigForAccount(currentState.user, subscription)) {
        launch {
            snackbarHostState.showSnackbar(
                accountBlockReason ?: serviceActionBlockReason(subscription, langTag)
                    ?: languageAwareText(langTag, "اطلاعات اتصال دریافت نشد", "Config loading is not available"),
            )
        }
        return
    }
    launch {
        pin(subscription)?.let {
            navigate(AppDestination.Connect)
            snackbarHostState.showSnackbar(
                languageAwareText(langTag, "سرور دستی انتخاب شد", "Server pinned"),
            )
        }
    }
}

/** Start the VPN on the subscription with [subscriptionId], or explain why it can't start. */
internal fun VeldarioAppViewModel.connectPinned(subscriptionId: String) {
    val currentState = uiState ?: return
    // An id not in the current list returns silently, with no snackbar.
    val target = currentState.subscriptions.firstOrNull { it.id == subscriptionId } ?: return
    if (!canStartVpnForAccount(currentState.user, target)) {
        explainConnectRefusal(target)
        return
    }
    launch {
        startVpn(target, target.id)
    }
}

/**
 * `START VPN` from the first-run panel. Does nothing when the account can't
 * start this subscription.
 */
internal fun VeldarioAppViewModel.startSuggested(subscription: Subscription) {
    val user = uiState?.user ?: return
    if (canStartVpnForAccount(user, subscription)) {
        // No explanation is shown when the account can't start the subscription, unlike
        // connectPinned.
        launch { startVpn(subscription) }
    }
}

// Emits [event] for the profile the current account may export, or explains
// that no config is available.
private fun VeldarioAppViewModel.exportProfile(
    profile: VpnProfile?,
    event: (VpnProfile) -> AppEvent,
) {
    val currentState = uiState ?: return
    // The event receives the profile this helper resolves for the account, which may differ from
    // the profile passed in.
    val target = vpnProfileForCurrentAccountAction(
        user = currentState.user,
        subscriptions = currentState.subscriptions,
        profile = profile,
    )
    if (target == null) {
        launch {
            snackbarHostState.showSnackbar(
                languageAwareText(languageTag, "برای این حساب یا اشتراک، لینک اتصال در دسترس نیست", "Config is not available for this account or service"),
            )
        }
    } else {
        emit(event(target))
    }
}

internal fun VeldarioAppViewModel.copyConfig(profile: VpnProfile?) = exportProfile(profile) { AppEvent.CopyConfig(it) }
internal fun VeldarioAppViewModel.shareConfig(profile: VpnProfile?) = exportProfile(profile) { AppEvent.ShareConfig(it) }
internal fun VeldarioAppViewModel.openConfigExternally(profile: VpnProfile?) =
    exportProfile(profile) { AppEvent.OpenConfigExternally(it) }

/** Pull fresh service metadata from the backend. */
internal fun VeldarioAppViewModel.refreshSubscription(subscription: Subscription) {
    val currentState = uiState ?: return
    val langTag = languageTag
    if (!canManageServiceLifecycleForAccount(currentState.user)) {
        launch {
            snackbarHostState.showSnackbar(
                accountBlockReason ?: languageAwareText(langTag, "مدیریت اشتراک فعلاً در دسترس نیست", "Service management is not available"),
            )
        }
        return
    }
    launch {
        runCatching { repository.refreshSubscription(subscription.id) }
            .onSuccess { result ->
                reload()
                snackbarHostState.showSnackbar(
                    serviceActionSnackbarMessage(langTag, languageAwareText(langTag, "به\u200cروزرسانی", "Refresh"), result),
                )
            }
            .onFailure { error ->
                snackbarHostState.showSnackbar(
                    uiSafeErrorMessage(error, languageAwareText(langTag, "به\u200cروزرسانی انجام نشد", "Refresh failed")),
                )
            }
    }
}

/**
 * Delete an entire service (every subscription in service group [groupKey]).
 * On success the removed subscriptions leave the dashboard at once and their
 * tunnel, plan and selection state is forgotten; the dashboard is reloaded
 * either way.
 */
internal suspend fun VeldarioAppViewModel.deleteAccount(groupKey: String) {
    // The ids this deletion removes, captured before the backend forgets them.
    val doomed = subscriptionIdsInGroup(groupKey)
    // Any backend failure is swallowed here; local state is then left untouched and only the
    // reload below runs.
    val deleted = runCatching { repository.deleteSubscriptionGroup(groupKey) }.isSuccess
    // The rows are dropped from the dashboard before the tunnel, plan and selection cleanup, which
    // may suspend on plan loading or clearing.
    if (deleted && doomed.isNotEmpty()) {
        dropFromDashboard(doomed)
        forgetRemovedSubscriptions(doomed)
    }
    reload()
}

// Subscriptions that can still be planned: those whose service group is not
// currently being removed.
internal fun VeldarioAppViewModel.plannableSubscriptions(): List<Subscription> =
    uiState?.let { state ->
        val removing = accountArea.removing
        // A subscription missing from subscriptionGroupKeys is its own group, keyed by its id.
        // Without uiState, the dashboard list is returned unfiltered.
        state.subscriptions.filter { (state.subscriptionGroupKeys[it.id] ?: it.id) !in removing }
    } ?: dashboard?.subscriptions.orEmpty()

/**
 * The subscription ids that belong to service group [groupKey]. Without a
 * loaded dashboard state only the key itself is known.
 */
internal fun VeldarioAppViewModel.subscriptionIdsInGroup(groupKey: String): Set<String> =
    uiState?.let { state ->
        state.subscriptions.filter { (state.subscriptionGroupKeys[it.id] ?: it.id) == groupKey }
            .map { it.id }.toSet()
    } ?: setOf(groupKey)

/**
 * Forget deleted subscriptions locally:
 *  - a live tunnel or pending connect on a removed subscription is cancelled;
 *  - otherwise, while disconnected, a plan still holding removed profiles is cleared;
 *  - a selection on a removed subscription moves to the chosen surviving
 *    profile, or is cleared when there is none.
 */
private suspend fun VeldarioAppViewModel.forgetRemovedSubscriptions(doomed: Set<String>) {
    val vpnPhase = vpnStatus.phase
    // Failed counts as not connected, the same as Disconnected, so neither phase triggers a
    // cancel.
    val connectedToRemoved = vpnStatus.subscriptionId in doomed &&
        vpnPhase != VpnConnectionPhase.Disconnected &&
        vpnPhase != VpnConnectionPhase.Failed
    // Only cancel when the pending connect targets a removed subscription.
    val pendingToRemoved = pendingConnect != null && selectedProfile?.subscriptionId in doomed
    when {
        connectedToRemoved || pendingToRemoved -> cancelConnect()
        // Reached only when neither cancel condition holds. Any other phase, such as a tunnel on a
        // surviving subscription, leaves the stored plan alone.
        vpnPhase == VpnConnectionPhase.Disconnected ||
            vpnPhase == VpnConnectionPhase.Failed -> {
            // A missing plan reads as empty, so nothing is cleared.
            val plannedProfiles = loadPlanOffMain()?.profiles.orEmpty()
            if (plannedProfiles.any { it.subscriptionId in doomed }) {
                // A failure while clearing the plan is ignored; selection handling below still
                // runs.
                withContext(Dispatchers.IO) { runCatching { clearPlan() } }
            }
        }
    }
    // A chosen profile from a removed subscription cannot serve as the replacement.
    val choice = chosenProfile?.takeUnless { it.subscriptionId in doomed }
    // A selection on a surviving subscription is kept as it is.
    if (selectedProfile?.subscriptionId in doomed) {
        if (choice == null) {
            clearSelection()
            return
        }
        selectedProfile = choice
    }
}

/**
 * Imports a service link for the current account. Returns whether the import
 * succeeded.
 */
internal suspend fun VeldarioAppViewModel.importSubscription(
    link: String,
    nickname: String?,
    transferConsent: Boolean,
): Boolean {
    val currentState = uiState ?: return false
    val langTag = languageTag
    if (!canImportServiceForAccount(currentState.user, link)) {
        snackbarHostState.showSnackbar(
            // Prefer the account's block reason; otherwise explain which links are accepted.
            accountBlockReason ?: languageAwareText(
                langTag,
                "فقط لینک اشتراک ${AppBrand.current.nameFa} پذیرفته می\u200cشود. آدرس باید با ${AppBrand.current.subscriptionHosts.joinToString(" یا ") { "https://$it" }} شروع شود.",
                "Only a ${AppBrand.current.nameEn} subscription link is accepted. It must start with ${AppBrand.current.subscriptionHosts.joinToString(" or ") { "https://$it" }}.",
            ),
        )
        return false
    }
    // Retry until the import succeeds or the error snackbar is dismissed
    // without tapping Retry.
    while (true) {
        val outcome = runCatching { repository.importSubscription(link, nickname, transferConsent) }
        val result = outcome.getOrNull()
        if (result != null) {
            snackbarHostState.showSnackbar(
                serviceActionSnackbarMessage(langTag, languageAwareText(langTag, "بازیابی/ایمپورت", "Import/recover"), result),
            )
            break
        }
        // A call that returns null without throwing is reported through this generic error.
        val error = outcome.exceptionOrNull() ?: IllegalStateException("import failed")
        val retry = snackbarHostState.showSnackbar(
            importErrorMessage(
                error,
                langTag,
                languageAwareText(langTag, "بازیابی سرویس ناموفق بود", "Service import failed"),
            ),
            actionLabel = languageAwareText(langTag, "تلاش دوباره", "Retry"),
            withDismissAction = true,
        )
        // Both the dismiss action and a timeout count as giving up. The reload and speed test
        // below run only after a successful import.
        if (retry != SnackbarResult.ActionPerformed) {
            return false
        }
    }
    reload()
    speedTest.launch(true)
    return true
}

/**
 * Read a pasted link's summary for the import dialog. Returns null when the
 * account can't import the link or the preview fails; no error UI is shown.
 */
internal suspend fun VeldarioAppViewModel.previewImport(link: String): ImportPreview? {
    val currentState = uiState ?: return null
    if (!canImportServiceForAccount(currentState.user, link)) return null
    return runCatching { repository.previewImport(link) }.getOrNull()
}

/**
 * Hide an announcement at once (marked read locally) and mark it read on the
 * server; server failures are ignored.
 */
internal fun VeldarioAppViewModel.dismissAnnouncement(notificationId: String) {
    // The local read flag is set before the server call and stays set if that call fails.
    setDashboardNotifications { it.copy(notifications = it.notifications.map { n -> if (n.id == notificationId) n.copy(read = true) else n }) }
    launch {
        runCatching { repository.markNotificationsRead(listOf(notificationId)) }
    }
}

/**
 * Mark the listed notifications read: dim them locally at once, adopt the
 * server's list after success, and confirm with a snackbar.
 */
internal fun VeldarioAppViewModel.markNotificationsRead(notificationIds: List<String>) {
    launch {
        val langTag = languageTag
        val idSet = notificationIds.toSet()
        // Dimming happens before the server call. On success the server's list replaces the local
        // one; on failure the local dimming remains.
        setDashboardNotifications { dashboard ->
            dashboard.copy(
                notifications = dashboard.notifications.map {
                    if (it.id in idSet) it.copy(read = true) else it
                },
            )
        }
        runCatching { repository.markNotificationsRead(notificationIds) }
            .onSuccess { refreshed ->
                setDashboardNotifications { dashboard ->
                    dashboard.copy(notifications = refreshed)
                }
            }
        // Shown after both success and failure of the server call.
        snackbarHostState.showSnackbar(
            languageAwareText(langTag, "همه\u0654 اعلان\u200cها خوانده شد", "Notifications marked read"),
        )
    }
}

/** Best-effort product-event reporting; failures are ignored. */
internal fun VeldarioAppViewModel.reportAppEvent(kind: String, id: String, event: String) {
    launch {
        runCatching { repository.reportAppEvent(kind, id, event) }
    }
}
