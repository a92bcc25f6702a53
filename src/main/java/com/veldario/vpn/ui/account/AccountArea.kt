package com.veldario.vpn.ui.account

import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.deleteAccount
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.viewModelScope
import com.veldario.vpn.core.config.Country
import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.core.config.LocationOption
import com.veldario.vpn.core.config.buildLocationOptions
import com.veldario.vpn.core.config.realLatencyBySubscription
import com.veldario.vpn.core.config.routeKeyForSubscription
import com.veldario.vpn.core.config.smartLocation
import com.veldario.vpn.core.data.VpnPlanStore
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.network.VeldarioPanelAllowlist
import com.veldario.vpn.core.vpn.VpnConnectPlanner
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.platform.Clipboard
import com.veldario.vpn.platform.Context
import com.veldario.vpn.ui.components.uiSafeDisplayText
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.model.ServiceSummary
import com.veldario.vpn.ui.renew.renewalCompanion
import com.veldario.vpn.ui.screens.SubscriptionGroup
import com.veldario.vpn.ui.screens.buildSubscriptionGroups
import com.veldario.vpn.ui.screens.canStartVpn
import com.veldario.vpn.ui.screens.canStartVpnForAccount
import com.veldario.vpn.ui.screens.isManualSubscription
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.chosenProfile
import com.veldario.vpn.ui.shell.onLocationTapped
import com.veldario.vpn.ui.shell.refreshAllSubscriptions
import com.veldario.vpn.ui.shell.refreshSubscription
import com.veldario.vpn.ui.shell.selectedLocation
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Deletes the account behind [groupKey], clears its pending-removal marks, waits up to 15 seconds
 * for the dashboard to move on from its pre-delete state, then shows the card again.
 */
suspend fun runRemoveCardWithUndo(
    model: VeldarioAppViewModel,
    groupKey: String,
    area: AccountAreaState,
    card: SubscriptionCardUi,
) {
    // Dashboard as it was before the delete, for the wait below.
    val before = model.dashboard
    // Dashboard state is captured before this delete, so the wait compares against the pre-delete
    // state.
    model.deleteAccount(groupKey)
    PendingRemovals.remove(groupKey)
    area.removing.remove(groupKey)
    // withTimeoutOrNull returns null after 15,000 ms instead of throwing, so the un-hide step
    // always runs.
    if (before != null) withTimeoutOrNull(15_000) { awaitCardRemovalApplied(model, before) }
    // The card is un-hidden whether or not the wait timed out.
    area.hidden.remove(card.id)
}

/** How long leaving a removed subscription waits for the tunnel to stop. */
private const val STOP_TIMEOUT_MS = 5_000L

/** A user-tapped refresh never spins forever on a stalled connection. */
private const val REFRESH_TIMEOUT_MS = 15_000L

/** The view-model-scoped area state, keyed so it survives recomposition. */
val VeldarioAppViewModel.accountArea: AccountAreaState
    get() {
        // The first read creates the state and registers it under this key, and later reads return
        // that same instance. It is closed together with the view model.
        val existing = getCloseable<AccountAreaState>("veldario.account.area")
        if (existing != null) return existing
        val created = AccountAreaState()
        addCloseable("veldario.account.area", created)
        return created
    }

/**
 * Every subscription card to show the user, live from the caches and the choice.
 * Subscriptions are grouped, so a group renders ONE card however many routes it
 * carries.
 */
fun VeldarioAppViewModel.subscriptionCards(nowMillis: Long = System.currentTimeMillis()): List<SubscriptionCardUi> {
    val state = uiState ?: return emptyList()
    val area = accountArea
    val companion = renewalCompanion
    val activeId = chosenProfile?.subscriptionId
    // A tunnel that is Disconnected or Failed marks no card, even while vpnStatus still holds its
    // subscription id.
    val connectedId = vpnStatus.subscriptionId.takeIf {
        vpnStatus.phase != VpnConnectionPhase.Disconnected && vpnStatus.phase != VpnConnectionPhase.Failed
    }
    val groups = buildSubscriptionGroups(state.subscriptions, state.subscriptionGroupKeys, state.subscriptionGroupNames)
    val names = groupNames(groups, nowMillis)

    return groups.mapIndexedNotNull { index, group ->
        val representative = group.subscriptions.firstOrNull() ?: return@mapIndexedNotNull null
        // A card hides by its representative id during an undo window, and by group key while a
        // removal is pending, so a key from a previous session also stays hidden.
        if (representative.id in area.hidden) return@mapIndexedNotNull null
        if (group.key in PendingRemovals.keys()) return@mapIndexedNotNull null

        val manual = group.subscriptions.all(::isManualSubscription)
        val summary = ServiceSummary.from(representative, nowMillis)
        val name = names[index]
        val ids = group.subscriptions.map { it.id }

        // carriesTunnel holds only when the tunnel runs on this group while the chosen profile is
        // elsewhere or unset, so it never holds together with inUse.
        SubscriptionCardUi(
            id = representative.id,
            name = name,

            service = summary,
            routeCount = group.subscriptions.size,
            inUse = activeId != null && activeId in ids,
            carriesTunnel = connectedId != null && connectedId in ids && (activeId == null || activeId !in ids),
            usable = !summary.expired && !summary.outOfData &&
                group.subscriptions.any { canStartVpnForAccount(state.user, it) },
            imported = manual,
            exportable = manual && VeldarioPanelAllowlist.isFetchableSubscriptionUrl(group.key),
            refreshing = area.refreshingAll || ids.any { it in area.refreshing },
            refreshedAgoMillis = area.refreshedAt[representative.id]?.let { (nowMillis - it).coerceAtLeast(0L) },
            renewalWaiting = companion.waitingFor(ids),
            accountName = accountName(group),
        )
    }
}

/**
 * Display names for each group, in order: the group's own name, else its account
 * name, else a running number for imported groups, else the service name.
 */
private fun groupNames(groups: List<SubscriptionGroup>, nowMillis: Long): List<Copy> {
    // Manual groups are numbered in list order from 1. The count goes up even when a group ends up
    // named by its own or account name. For example, [manual "Home", account, manual unnamed]
    // names the third group number 2.
    var imported = 0

    return groups.map { group ->
        val representative = group.subscriptions.firstOrNull()
        // Empty groups never count as manual, so dropping them, as the callers below do, leaves
        // the numbering unchanged.
        val manual = group.subscriptions.isNotEmpty() && group.subscriptions.all(::isManualSubscription)
        if (manual) imported += 1

        val accountName = accountName(group)
        val sourceName = group.name.uiSafeDisplayText("").takeIf(String::isNotBlank)
        when {
            sourceName != null -> Copy.same(sourceName)
            accountName != null -> Copy.same(accountName)
            manual -> AccountCopy.subscriptionNumber.with("n" to imported)
            representative != null -> Copy.same(ServiceSummary.from(representative, nowMillis).name)
            else -> Copy.same("")
        }
    }
}

/** The first non-blank account name among a group's subscriptions. */
private fun accountName(group: SubscriptionGroup): String? =
    group.subscriptions.firstNotNullOfOrNull { subscription ->
        subscription.accountName.uiSafeDisplayText("").takeIf(String::isNotBlank)
    }

/**
 * Card names keyed by subscription id. Empty while there are fewer than two
 * non-empty groups.
 */
fun VeldarioAppViewModel.subscriptionNameByRoute(): Map<String, Copy> {
    val state = uiState ?: return emptyMap()
    val groups = buildSubscriptionGroups(state.subscriptions, state.subscriptionGroupKeys, state.subscriptionGroupNames)
        .filter { it.subscriptions.isNotEmpty() }
    // With a single group, routes carry no card name.
    if (groups.size < 2) return emptyMap()
    val names = groupNames(groups, System.currentTimeMillis())
    return buildMap {
        groups.forEachIndexed { index, group ->
            group.subscriptions.forEach { put(it.id, names[index]) }
        }
    }
}

/**
 * The card name of the group holding [subscriptionId], or null when no group
 * holds it or its name is blank.
 */
fun VeldarioAppViewModel.subscriptionCardName(subscriptionId: String): Copy? {
    val state = uiState ?: return null
    val groups = buildSubscriptionGroups(state.subscriptions, state.subscriptionGroupKeys, state.subscriptionGroupNames)
        .filter { it.subscriptions.isNotEmpty() }
    val index = groups.indexOfFirst { group -> group.subscriptions.any { it.id == subscriptionId } }
    if (index < 0) return null
    // The last branch of groupNames yields an empty Copy, and that maps to null here.
    return groupNames(groups, System.currentTimeMillis())[index].takeIf { it.fa.isNotBlank() || it.en.isNotBlank() }
}

/**
 * The subscription ids of the same account as [subscriptionId] — only itself
 * while no state is loaded.
 */
fun VeldarioAppViewModel.siblingIds(subscriptionId: String): Set<String> {
    val state = uiState ?: return setOf(subscriptionId)
    return VpnConnectPlanner.accountSubscriptionIds(
        groupKeys = state.subscriptionGroupKeys,
        subscriptions = state.subscriptions,
        subscriptionId = subscriptionId,
    )
}

/** The account's own ids plus every id the planner relates to the same account. */
fun VeldarioAppViewModel.accountRouteIds(subscriptionId: String): Set<String> {
    val seeds = siblingIds(subscriptionId)
    val subscriptions = uiState?.subscriptions.orEmpty()
    val moved = VpnConnectPlanner.relatedAccountIds(seeds, subscriptions.map { it.id })
    return seeds + moved
}

/**
 * Swaps [route] for the best-ranked route of the chosen account in the same
 * country, when that country has one; otherwise returns [route] itself.
 */
suspend fun VeldarioAppViewModel.accountRouteInCountryOf(route: Subscription): Subscription {
    val activeId = chosenProfile?.subscriptionId ?: return route
    val mine = accountRouteIds(activeId)
    // A route the chosen account already owns is kept as it is.
    if (route.id in mine) return route
    val country = countryOf(route)
    if (!country.isKnown) return route

    // A failing stats source leaves the ranking without stats instead of aborting.
    val statsBySubscription = runCatching { routeStatsSource() }.getOrDefault(emptyMap())
    val state = uiState ?: return route
    val countryPool = state.subscriptions.filter {
        canStartVpnForAccount(state.user, it) && countryOf(it).code == country.code
    }
    // The swap happens only if the chosen account has a startable route in that country.
    if (countryPool.none { it.id in mine }) return route

    val ranked = buildLocationOptions(
        subscriptions = countryPool,
        latencyBySubId = realLatencyBySubscription(countryPool, statsBySubscription),
        routeStats = statsBySubscription,
    ).firstOrNull() ?: return route
    // Only the first-ranked location is reordered, with the account's own routes moved ahead of
    // others.
    val mineFirst = VpnConnectPlanner.accountRoutesFirst(ranked.rankedSubscriptionIds, mine)
    return countryPool.firstOrNull { it.id == mineFirst.firstOrNull() } ?: route
}

/** The country a subscription serves, resolved from every signal it carries. */
private fun countryOf(subscription: Subscription): Country =
    CountryResolver.resolve(
        subscription.name,
        subscription.region,
        subscription.route?.sni,
        subscription.route?.host,
    )

/**
 * The subscription URL behind [cardId], when the card is a manual subscription
 * and its URL may be fetched; null otherwise.
 */
fun VeldarioAppViewModel.exportLink(cardId: String): String? {
    val state = uiState ?: return null
    val subscription = state.subscriptions.firstOrNull { it.id == cardId } ?: return null
    if (!isManualSubscription(subscription)) return null
    val url = state.subscriptionGroupKeys[cardId] ?: return null
    return url.takeIf(VeldarioPanelAllowlist::isFetchableSubscriptionUrl)
}

/**
 * Choose a card's account as the connection target, picking its best route.
 * A running tunnel is switched over; otherwise the route is pinned (manual mode)
 * or selected, and a snackbar names the card.
 */
fun VeldarioAppViewModel.useSubscription(cardId: String) {
    uiState ?: return
    // The name is read before launching. The snackbar appears only if the card existed at tap
    // time.
    val targetName = subscriptionCards().firstOrNull { it.id == cardId }?.name
    launch {
        val stats = runCatching { routeStatsSource() }.getOrDefault(emptyMap())
        // State is read again after the suspending stats call, since it may have changed
        // meanwhile.
        val state = uiState ?: return@launch
        val members = siblingIds(cardId)
        val usable = state.subscriptions
            .filter { it.id in members && canStartVpnForAccount(state.user, it) }
        if (usable.isEmpty()) return@launch
        val locations = buildLocationOptions(
            subscriptions = usable,
            latencyBySubId = realLatencyBySubscription(usable, stats),
            routeStats = stats,
        )

        // Target the user's selected country when this card serves it, else the smart pick.
        val userCountry = selectedLocation()?.countryCode?.takeIf(String::isNotBlank)
        // Without a selected country nothing matches here, and the smart pick decides.
        val target = locations.firstOrNull { userCountry != null && it.country.code == userCountry }
            ?: bestLocation(locations)
        // This falls back to the first usable route when no target exists or its best id is not
        // usable. The guard above keeps usable non-empty.
        val representative = usable.firstOrNull { it.id == target?.bestSubscriptionId } ?: usable.first()

        // While the tunnel runs the tap switches it; manual mode also stores the pin.
        if (tunnelActiveForSwitch) {
            // The pin is stored before the switch so that manual mode keeps this route afterwards.
            if (serversManualMode) preferences.saveManualPin(representative.id, routeKeyForSubscription(representative))
            onLocationTapped(representative)
            navigate(AppDestination.Connect)
            return@launch
        }

        // No snackbar appears when pin or select yields null.
        val chosen = if (serversManualMode) pin(representative) else select(representative)
        if (chosen != null && targetName != null) {
            snackbarHostState.showSnackbar(AccountCopy.nowUsing.with("name" to targetName).resolve(language))
        }
    }
}

/** The smart pick, else the first option. */
private fun bestLocation(options: List<com.veldario.vpn.core.config.LocationOption>) =
    smartLocation(options) ?: options.firstOrNull()

/** Refresh one card and wait for the dashboard to reload. Bounded by [REFRESH_TIMEOUT_MS]. */
fun VeldarioAppViewModel.refreshCard(cardId: String) {
    val card = uiState?.subscriptions?.firstOrNull { it.id == cardId } ?: return
    val area = accountArea
    // While this key is present, the card shows as refreshing.
    area.refreshing[cardId] = System.currentTimeMillis()
    // The snapshot is taken before starting the refresh so that any reload it triggers counts.
    val before = dashboard

    refreshSubscription(card)
    viewModelScope.launch {
        val reloaded = withTimeoutOrNull(REFRESH_TIMEOUT_MS) {
            // This is an identity check, so any new dashboard instance counts as reloaded, even
            // one with equal content or one from another source.
            snapshotFlow { dashboard }.filterNotNull().first { it !== before }
        } != null
        // On timeout the last refreshed time stays, but the spinner is still cleared.
        if (reloaded) area.refreshedAt[cardId] = System.currentTimeMillis()
        area.refreshing.remove(cardId)
    }
}

/**
 * Refresh every subscription and wait for the round to finish; on success every
 * card shown is marked as just refreshed.
 */
fun VeldarioAppViewModel.refreshAllCards() {
    val area = accountArea
    // The flag is set synchronously, so a second tap during a round starts nothing.
    if (area.refreshingAll) return
    area.refreshingAll = true
    // Only cards present at the start get stamped. Cards that appear mid-round keep no time.
    val ids = subscriptionCards().map { it.id }

    viewModelScope.launch {
        // An exception counts as not settled. The flag is still reset below.
        val settled = runCatching { refreshAllSubscriptions(userInitiated = true) }
            .getOrDefault(false)
        if (settled) {
            val now = System.currentTimeMillis()
            ids.forEach { area.refreshedAt[it] = now }
        }
        area.refreshingAll = false
    }
}

/**
 * Remove a subscription card with an undo window.
 *
 * The card hides at once; the removal is committed only when the snackbar goes
 * away without an undo. A pending marker holds the commit until then.
 */
fun VeldarioAppViewModel.removeCardWithUndo(card: SubscriptionCardUi, language: AppLanguage) {
    val state = uiState ?: return
    if (!card.removable) return
    val area = accountArea
    // The group key: the same key the pending marker is read under.
    val groupKey = state.subscriptionGroupKeys[card.id] ?: card.id

    // The card hides by its id, while the pending marker and the undo ownership use the group key.
    if (card.id !in area.hidden) area.hidden.add(card.id)
    // A key listed in removing is skipped by applyPendingRemovals, so the commit is left to this
    // undo window.
    area.removing.add(groupKey)
    PendingRemovals.add(groupKey)

    viewModelScope.launch {
        val message = AccountCopy.removed.with("name" to card.name).resolve(language)
        // With no dismiss action the result is either the undo or a dismissal. Any dismissal,
        // including being replaced by another snackbar, commits.
        val result = snackbarHostState.showSnackbar(
            message = message,
            actionLabel = AccountCopy.undo.resolve(language),
            withDismissAction = false,
            duration = SnackbarDuration.Long,
        )
        // Undo reverses all three marks made above, in the same key spaces.
        if (result == SnackbarResult.ActionPerformed) {
            // Undo drops the pending marker and shows the card again.
            PendingRemovals.remove(groupKey)
            area.removing.remove(groupKey)
            area.hidden.remove(card.id)
            return@launch
        }

        // The commit runs to completion even if this scope is cancelled.
        withContext(NonCancellable) { runRemoveCardWithUndo(this@removeCardWithUndo, groupKey, area, card) }
    }
}

/**
 * Commit pending removals that no undo window is handling any more.
 */
fun VeldarioAppViewModel.applyPendingRemovals() {
    val state = uiState ?: return
    val area = accountArea
    // ifEmpty is inline, so this return leaves the whole function when nothing is pending.
    val pending = PendingRemovals.keys()
        .filter { it !in area.removing }
        .ifEmpty { return }

    // Every group key and subscription id the current state still knows.
    val known = state.subscriptionGroupKeys.values.toSet() + state.subscriptions.map { it.id }

    // Keys are claimed before launching, so a repeat call before the commit does not take them
    // again.
    area.removing.addAll(pending)
    viewModelScope.launch {
        // As in [removeCardWithUndo], the commit must be able to finish.
        withContext(NonCancellable) {
            removePendingSubscriptions(pending, this@applyPendingRemovals, known, area)
        }
    }
}

/** A removable card needs confirmation while it is in use or carries the tunnel. */
fun removalNeedsConfirmation(card: SubscriptionCardUi): Boolean =
    card.removable && (card.inUse || card.carriesTunnel)

/**
 * The subscription to move onto when [card] is removed: among startable
 * subscriptions outside the card's account, the chosen one, else the one
 * carrying the live tunnel, else the first. Null when there is none.
 */
fun VeldarioAppViewModel.inUseRemovalPlan(card: SubscriptionCardUi): Subscription? {
    val removing = siblingIds(card.id)
    val others = uiState?.subscriptions.orEmpty().filter { it.id !in removing && canStartVpn(it) }
    // The chosen profile wins. The tunnel's subscription counts only while a switch is possible.
    return others.firstOrNull { it.id == chosenProfile?.subscriptionId }
        ?: others.firstOrNull { it.id == vpnStatus.subscriptionId && tunnelActiveForSwitch }
        ?: others.firstOrNull()
}

/**
 * Moves a live tunnel onto [next] when there is one. Otherwise stops a live
 * tunnel, moves the selection off the removed account and clears a stored plan
 * that still points at it.
 */
fun VeldarioAppViewModel.leaveRemovedSubscription(
    card: SubscriptionCardUi,
    next: Subscription?,
    planStore: () -> VpnPlanStore?,
) {
    // This is read once, so every branch below acts on the same snapshot.
    val tunnelLive = tunnelActiveForSwitch

    // In this branch the selection and any stored plan are left to switchTo.
    if (tunnelLive && next != null) {
        switchTo(next)
        return
    }
    if (tunnelLive) disconnect()

    val account = siblingIds(card.id)
    viewModelScope.launch {
        // The chosen profile is kept only when it lies outside the removed account, otherwise the
        // selection is cleared.
        val fallback = chosenProfile?.takeIf { it.subscriptionId !in account }
        if (fallback != null) selectedProfile = fallback else clearSelection()
        if (tunnelLive) {
            // After the timeout the cleanup goes on whether or not the tunnel has stopped.
            withTimeoutOrNull(STOP_TIMEOUT_MS) { awaitDisconnectedPhase(this@leaveRemovedSubscription) }
        }
        // A stored plan that still names the removed account is cleared.
        val store = runCatching { planStore() }.getOrNull() ?: return@launch
        val plan = runCatching { store.load() }.getOrNull() ?: return@launch
        // A plan is cleared if any of its profiles names the account, even when others do not.
        if (plan.profiles.any { it.subscriptionId in account }) {
            runCatching { store.clear() }
        }
    }
}

/** Copy a credential to the clipboard as sensitive text. */
fun copySensitive(context: Context, label: String, text: String): Boolean {
    return Clipboard.writeSensitiveText(text)
}

/** Share a text by copying it to the clipboard. */
fun shareText(context: Context, text: String, title: String): Boolean {
    return Clipboard.writeText(text)
}

/** This card with its display name resolved for the language being read. */
fun SubscriptionCardUi.namedService(language: AppLanguage): ServiceSummary =
    service.copy(
        name = name.resolve(language),
    )
