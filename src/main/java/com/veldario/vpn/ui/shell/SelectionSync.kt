package com.veldario.vpn.ui.shell

import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.viewModelScope
import com.veldario.vpn.core.config.Country
import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.core.config.routeKeyForSubscription
import com.veldario.vpn.core.config.routeKeyForVpnProfile
import com.veldario.vpn.core.data.ManualSubscriptionIdentity
import com.veldario.vpn.core.data.VpnPlanSnapshot
import com.veldario.vpn.core.data.activeProfileOrFirst
import com.veldario.vpn.core.data.profileForId
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.ui.account.siblingIds
import com.veldario.vpn.ui.screens.canStartVpn
import com.veldario.vpn.ui.screens.isManualSubscription
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun VeldarioAppViewModel.observeSelection() {

    // A. The selected subscription or profile, the tunnel state or the list changed: reconcile the selection.
    viewModelScope.launch {
        snapshotFlow {
            // These fields live in Compose snapshot state, so the selection reconciles whenever one changes.
            SelectionKey(
                selectedVpnSubscriptionId,
                selectedVpnProfileId,
                vpnStatus.phase,
                vpnStatus.profileId,
                vpnStatus.subscriptionId,
                uiState?.subscriptions,
                selectedProfile?.id,
                switchInFlightUntilMillis,
            )
        }
            .distinctUntilChanged()
            .collectLatest {
                val subs = uiState?.subscriptions ?: return@collectLatest
                // Failures are swallowed so one bad pass does not end the collector.
                runCatching { reconcileSelection(subs) }
            }
    }

    // B. The tunnel's state changed: follow the route it is actually running.
    viewModelScope.launch {
        snapshotFlow {
            ActiveKey(
                vpnStatus.phase,
                vpnStatus.profileId,
                vpnStatus.subscriptionId,
                uiState?.subscriptions,
                switchInFlightUntilMillis,
            )
        }
            .distinctUntilChanged()
            .collectLatest {
                runCatching { reconcileActiveProfile(uiState?.subscriptions) }
            }
    }

    // C. A pending subscription changed.
    viewModelScope.launch {
        // Only the two ids are keyed, so other changes to the same pending subscriptions do not
        // re-trigger.
        snapshotFlow { pendingVpnSubscription?.id to pendingStartSubscription?.id }
            .distinctUntilChanged()
            .collect(SelectionCollector<Unit>(this@observeSelection))
    }
}

/**
 * Brings the selected profile in line with the current subscription list, the running tunnel and the
 * saved choice.
 */
internal suspend fun VeldarioAppViewModel.reconcileSelection(subs: List<Subscription>) {
    val phase = vpnStatus.phase
    // Reconnecting is treated as connected throughout.
    val vpnConnected = phase == VpnConnectionPhase.Connected || phase == VpnConnectionPhase.Reconnecting

    // 0) Re-point a borrowed choice whose subscription is gone.
    val livePlan = if (vpnConnected) {
        // Only a plan the user wants connected counts; a failed load yields null.
        loadPlanOffMain()?.takeIf { it.userWantsConnection }?.let { activeProfileOrFirst(it) }
    } else {
        null
    }
    val book = uiState?.subscriptionGroupKeys ?: emptyMap()
    rechooseBorrowedChoice(subs, book)

    // 1) While connected, follow the route the running plan uses.
    val switching = switchInFlightUntilMillis > System.currentTimeMillis()
    // The phase is read again because loadPlanOffMain suspends and the tunnel may have stopped
    // meanwhile.
    val stillConnected = vpnStatus.phase == VpnConnectionPhase.Connected ||
        vpnStatus.phase == VpnConnectionPhase.Reconnecting
    if (!switching && stillConnected && livePlan != null && livePlan.id != selectedProfile?.id) {
        if (subs.any { it.id == livePlan.subscriptionId }) {
            followLiveRoute(livePlan); return
        }
        val compatible = repoint(livePlan, subs, book, false)
        if (compatible != null && selectedProfile?.subscriptionId != compatible.id) {
            val resolvedLive = runCatching { repository.vpnProfile(compatible.id) }.getOrNull()
            if (resolvedLive != null) {
                followLiveRoute(resolvedLive); return
            }
        }
    }

    // 2) The selected profile's subscription is gone: re-point it, fall back to the borrowed choice, or drop it.
    val cursor = selectedProfile
    if (cursor != null && subs.none { it.id == cursor.subscriptionId }) {
        val chosen = borrowedRoute.choice
        // The same-link fallback is allowed only with no borrowed choice; with one, only a
        // same-server match counts.
        val repointKnowingChosen = repoint(cursor, subs, book, chosen == null)
        if (repointKnowingChosen != null) {
            val resolved = runCatching { repository.vpnProfile(repointKnowingChosen.id) }.getOrNull() ?: return
            selectedProfile = resolved
            // With a borrowed choice the re-pointed profile becomes the borrowed route and the
            // saved pick is left untouched.
            if (chosen != null) borrowedRoute.start(resolved, chosen) else savePick(resolved)
            return
        } else if (chosen != null && subs.any { it.id == chosen.subscriptionId }) {
            selectedProfile = chosen
            return
        } else {
            selectedProfile = null
            forgetPick()
        }
    }
    if (selectedProfile != null) return

    // 3) Nothing selected: restore the saved subscription, or else the first one that can start the VPN.
    val savedSubscriptionId = selectedVpnSubscriptionId
    val id = savedSubscriptionId?.takeIf { candidate -> subs.any { it.id == candidate } }
        ?: run { if (savedSubscriptionId != null) forgetPick(); subs.firstOrNull(::canStartVpn)?.id }
        ?: return
    val restored = runCatching { repository.vpnProfile(id) }.getOrNull() ?: return
    selectedProfile = restored
    // The write is skipped when the saved subscription and profile already match.
    if (restored.id != selectedVpnProfileId || restored.subscriptionId != selectedVpnSubscriptionId) savePick(restored)
}

/**
 * Finds the subscription a profile should move to once its own is gone. A subscription on the same
 * server inside the profile's service-group link wins. When [allowSameLinkString] is true, a startable
 * subscription of that link follows, preferring the profile's country. Otherwise, or when none is found,
 * a subscription on the same server is used, preferring the same imported/regular kind.
 */
private fun repoint(
    profile: VpnProfile,
    subs: List<Subscription>,
    book: Map<String, String>,
    allowSameLinkString: Boolean,
): Subscription? {
    val profileKey = routeKeyForVpnProfile(profile)
    val sameServer =
        if (profileKey == null) emptyList()
        else subs.filter { routeKeyForSubscription(it) == profileKey }
    // A blank service-group id counts as no link, so linkedServer stays empty.
    val profileLink = profile.serviceGroupId.takeIf { it.isNotBlank() }
    val linkedServer =
        if (profileLink == null) emptyList()
        else subs.filter { linkOf(it.id, book) == profileLink }

    // A subscription matching both the server and the link ranks above any other candidate.
    sameServer.firstOrNull { sub -> linkedServer.any { it.id == sub.id } }?.let { return it }

    if (allowSameLinkString) {
        val sameLink = linkedServer.filter(::canStartVpn)
        val poolCode = CountryResolver.resolve(profile.label, profile.route.sni, profile.route.host)
        (sameLink.firstOrNull { poolCode.isKnown && countryOf(it).code == poolCode.code }
            ?: sameLink.firstOrNull())?.let { return it }
    }
    // Imported subscriptions are told apart by the id prefix, with surrounding whitespace ignored.
    val imported = profile.subscriptionId.trim().startsWith(MANUAL_ID_PREFIX)
    return sameServer.firstOrNull { isManualSubscription(it) == imported } ?: sameServer.firstOrNull()
}

private fun countryOf(sub: Subscription): Country =
    CountryResolver.resolve(sub.name, sub.region, sub.route?.sni, sub.route?.host)

/** The service-group link of a subscription, or null when it has none. */
private fun linkOf(subscriptionId: String, book: Map<String, String>): String? =
    book[subscriptionId]
        ?.let { ManualSubscriptionIdentity.serviceGroupId(it, "") }
        ?.takeIf { it.isNotBlank() }

/** Follows the profile the running tunnel uses when the selection lags behind it. */
internal suspend fun VeldarioAppViewModel.reconcileActiveProfile(subs: List<Subscription>?) {
    val phase = vpnStatus.phase
    // This runs before the connected check below, which then returns early for these phases.
    if (phase == VpnConnectionPhase.Disconnected || phase == VpnConnectionPhase.Failed) {
        returnFromBorrowedRoute(subs)
    }
    val activeProfileId = vpnStatus.profileId
    val activeSubscriptionId = vpnStatus.subscriptionId
    val vpnConnected = phase == VpnConnectionPhase.Connected || phase == VpnConnectionPhase.Reconnecting
    val switching = switchInFlightUntilMillis > System.currentTimeMillis()
    if (switching || !vpnConnected || activeProfileId == null || activeSubscriptionId == null) return
    if (activeProfileId == selectedProfile?.id) return
    if (subs == null) return
    if (subs.none { it.id == activeSubscriptionId }) return

    // The repository profile is used only if it is the one the tunnel runs; otherwise the running
    // plan is searched by profile id.
    val resolved = runCatching { repository.vpnProfile(activeSubscriptionId) }.getOrNull()
        ?.takeIf { it.id == activeProfileId }
        ?: loadPlanOffMain()?.takeIf { it.userWantsConnection }?.let { profileForId(it, activeProfileId) }
        ?: return
    // Checked again because the lookups suspend and the selection may have changed.
    if (resolved.id == selectedProfile?.id) return
    rechooseBorrowedChoice(subs, uiState?.subscriptionGroupKeys ?: emptyMap())
    followLiveRoute(resolved)
}

/**
 * Keyed in the ViewModel's closeables so every call shares one instance, closed with the
 * ViewModel.
 */
internal val VeldarioAppViewModel.borrowedRoute: BorrowedRoute
    get() = getCloseable<BorrowedRoute>("veldario.selection.borrowed")
        ?: BorrowedRoute().also { addCloseable("veldario.selection.borrowed", it) }

/** The borrowed choice while its subscription is still listed, otherwise the selected profile. */
val VeldarioAppViewModel.chosenProfile: VpnProfile?
    get() = borrowedRoute.choice
        ?.takeIf { c -> uiState?.subscriptions?.any { it.id == c.subscriptionId } == true }
        ?: selectedProfile

/**
 * Selects the live profile. When the tunnel runs on a different service in the chosen subscription's
 * country, the choice is kept as a borrowed route instead of being overwritten.
 */
private suspend fun VeldarioAppViewModel.followLiveRoute(live: VpnProfile) {
    val choice = chosenProfile ?: savedChoice()
    val chosen = choice?.let { c -> uiState?.subscriptions?.firstOrNull { it.id == c.subscriptionId } }
    val running = uiState?.subscriptions?.firstOrNull { it.id == live.subscriptionId }
    val sameService = choice != null &&
        live.serviceGroupId.isNotBlank() &&
        live.serviceGroupId == choice.serviceGroupId
    // Borrowing needs a different service group, a subscription that is not a sibling of the
    // chosen one, and the same country on both sides.
    if (choice != null && chosen != null && running != null && !sameService &&
        live.subscriptionId !in siblingIds(chosen.id) &&
        countryOf(chosen).code == countryOf(running).code
    ) {
        selectedProfile = live
        borrowedRoute.start(live, choice)
        return
    }
    selectedProfile = live
    savePick(live)
}

/** The profile of the persisted subscription choice, if that subscription is still listed. */
private suspend fun VeldarioAppViewModel.savedChoice(): VpnProfile? {
    // A failing preference read counts as no saved choice.
    val id = runCatching { preferences.selectedVpnSubscriptionId.first() }.getOrNull() ?: return null
    if (uiState?.subscriptions?.any { it.id == id } != true) return null
    return runCatching { repository.vpnProfile(id) }.getOrNull()
}

/** Moves a borrowed choice whose subscription disappeared to a compatible one. */
private suspend fun VeldarioAppViewModel.rechooseBorrowedChoice(
    subs: List<Subscription>,
    book: Map<String, String>,
) {
    val borrowed = borrowedRoute
    val choice = borrowed.choice ?: return
    if (subs.any { it.id == choice.subscriptionId }) return
    val session = borrowed.session
    val match = repoint(choice, subs, book, true) ?: return
    val restored = runCatching { repository.vpnProfile(match.id) }.getOrNull() ?: return
    // A newer borrow replaced this one while the profile was loading.
    if (borrowed.session != session) return
    borrowed.rechoose(restored)
    savePick(restored)
}

/** After the tunnel stops, goes back from the borrowed route to the chosen profile, or to the shown one. */
private suspend fun VeldarioAppViewModel.returnFromBorrowedRoute(subs: List<Subscription>?) {
    val borrowed = borrowedRoute
    val choice = borrowed.choice ?: return
    val shown = borrowed.shown ?: return
    if (subs == null) return
    val session = borrowed.session
    val found = if (subs.any { it.id == choice.subscriptionId }) {
        choice
    } else {
        repoint(choice, subs, uiState?.subscriptionGroupKeys ?: emptyMap(), true)?.let { match ->
            runCatching { repository.vpnProfile(match.id) }.getOrNull()
        }
    }
    // A borrow started or changed while the profile loaded wins, so nothing here may overwrite it.
    if (borrowed.session != session) return
    // The choice is read again because the suspension above may have moved it; a still-listed
    // choice beats the looked-up match.
    val back = borrowed.choice
        ?.takeIf { c -> uiState?.subscriptions?.any { it.id == c.subscriptionId } == true }
        ?: found
    if (back != null) {
        selectedProfile = back
        savePick(back)
        return
    }
    // With nothing to return to, the borrow ends and the route that was shown becomes the saved
    // pick.
    borrowed.clear()
    savePick(shown)
}

private suspend fun VeldarioAppViewModel.savePick(profile: VpnProfile) {
    // Collectors use collectLatest and cancel a running reconcile on the next change, so the write
    // is shielded to finish once begun.
    withContext(NonCancellable) {
        preferences.saveSelectedVpnProfile(profile.subscriptionId, profile.id)
    }
}

private suspend fun VeldarioAppViewModel.forgetPick() {
    withContext(NonCancellable) {
        preferences.clearSelectedVpnProfile()
    }
}

suspend fun VeldarioAppViewModel.loadPlanOffMain(): VpnPlanSnapshot? =
    withContext(Dispatchers.IO) {
        // Any load error becomes null.
        runCatching { loadPlan() }.getOrNull()
    }

private const val MANUAL_ID_PREFIX = "manual-"
