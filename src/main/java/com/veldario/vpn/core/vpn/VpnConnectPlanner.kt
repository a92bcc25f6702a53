/*
 * Turns the repository's dashboard and the user's stored preferences into an ordered list of VPN
 * profiles to try when connecting. bestAvailablePlan picks a starting server from the manually
 * pinned or saved selection, tries the best-location tier in bestPlan and otherwise falls back to
 * planFor; planForChoice follows the same path for a server chosen on screen. planFor narrows
 * candidates to the anchor's account scope and ranks them through location options, carrier
 * scores, flagged-route demotion and pins via plannedIds. It then loads a profile per id and
 * applies the plan-wide settings, site rules and FinalMask expansion to each. Every preference
 * read is wrapped in runCatching with a default, so a failing read falls back to that default
 * instead of aborting the plan.
 */
package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.core.config.baseRouteKeyForSubscription
import com.veldario.vpn.core.config.buildLocationOptions
import com.veldario.vpn.core.config.realLatencyBySubscription
import com.veldario.vpn.core.config.routeKeyForSubscription
import com.veldario.vpn.core.data.ConfigHealthReporter
import com.veldario.vpn.core.data.VeldarioRepository
import com.veldario.vpn.core.data.LocalAppPreferences
import com.veldario.vpn.core.data.StreamingAppProfiles
import com.veldario.vpn.core.model.FinalMaskMode
import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.SubscriptionStatus
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.network.CarrierRanks
import com.veldario.vpn.core.network.V22Features
import com.veldario.vpn.platform.Context
import kotlinx.coroutines.flow.first

/**
 * Builds the ordered list of VPN profiles to try for a connection: picks the
 * starting server, ranks candidates by location, route stats, carrier affinity
 * and network flags, and applies the user's plan-wide settings to each profile.
 */
class VpnConnectPlanner(
    context: Context,
    private val repository: VeldarioRepository,
    private val preferences: LocalAppPreferences,
) {
    /**
     * The best-location, network-flag, route-stats and network-identity lookups below all read
     * through this application context.
     */
    private val appContext = context.applicationContext

    /**
     * Best available plan from the current dashboard. Starts from the saved
     * selection (or, in manual mode, the pinned server) and keeps the pick
     * inside that selection's account scope.
     */
    suspend fun bestAvailablePlan(): List<VpnProfile> {
        // Not wrapped in runCatching, so a failing dashboard load propagates to the caller.
        val dashboard = repository.dashboard()
        // Only manual mode resolves a pinned server; otherwise the plan ranks freely.
        val manual = runCatching { preferences.serversManualMode.first() }.getOrDefault(false)
        // Read in both modes: it becomes the anchor whenever no manual pin resolves to a startable
        // server.
        val savedSubscriptionId = runCatching { preferences.selectedVpnSubscriptionId.first() }.getOrNull()
        val manualPinnedId = if (manual) {
            runCatching { preferences.manualPinnedSubscriptionId.first() }.getOrNull()
        } else {
            null
        }
        val manualPinnedRouteKey = if (manual) {
            runCatching { preferences.manualPinnedRouteKey.first() }.getOrNull()
        } else {
            null
        }
        // Empty when nothing is saved; these ids only break ties between servers that share the
        // pinned route key.
        val savedAccountIds = savedSubscriptionId
            ?.let { accountSubscriptionIds(dashboard.subscriptionGroupKeys, dashboard.subscriptions, it) }
            .orEmpty()
        // A resolved pin is kept only when that server is startable; otherwise this stays null and
        // the method behaves as in non-manual mode, including the best-location attempt below.
        val manualPinnedSubscription = resolveManualPinnedId(
            subscriptions = dashboard.subscriptions,
            pinnedId = manualPinnedId,
            pinnedRouteKey = manualPinnedRouteKey,
            preferredIds = savedAccountIds,
        )?.let { pinned ->
            dashboard.subscriptions.firstOrNull { it.id == pinned && isStartable(it) }
        }
        // A usable pin overrides the saved selection as the anchor.
        val anchorId = manualPinnedSubscription?.id ?: savedSubscriptionId
        // An anchor id missing from the dashboard gives a null scope, so the pool below becomes
        // every subscription.
        val savedScopeIds = anchorId
            ?.takeIf { id -> dashboard.subscriptions.any { it.id == id } }
            ?.let { accountScope(accountSubscriptionIds(dashboard.subscriptionGroupKeys, dashboard.subscriptions, it), dashboard.subscriptions) }
        val pool = savedScopeIds
            ?.let { scope -> dashboard.subscriptions.filter { it.id in scope } }
            ?: dashboard.subscriptions
        // Prefers the anchor when it is startable, else the first startable server in the pool;
        // with none at all the plan is empty.
        val startable = bestStartableSubscription(pool, preferredId = anchorId) ?: return emptyList()
        if (manualPinnedSubscription == null) {
            val accountIds = accountSubscriptionIds(dashboard.subscriptionGroupKeys, dashboard.subscriptions, startable.id)
            // Account ids are recomputed for the chosen server, which differs from the anchor when
            // the anchor was not startable. A null from bestPlan falls through to planFor.
            bestPlan(startable, dashboard.subscriptions, accountIds)?.let { return it }
        }
        return planFor(
            subscription = startable,
            subscriptions = dashboard.subscriptions,
            pinnedSubscriptionId = manualPinnedSubscription?.id,
            accountSubscriptionIds = accountSubscriptionIds(dashboard.subscriptionGroupKeys, dashboard.subscriptions, startable.id),
        )
    }

    /**
     * Plan for a start picked from the servers screen. Without a pinned server
     * the best-location tier is tried first; otherwise, or when it yields
     * nothing, the [planFor] path is used.
     */
    suspend fun planForChoice(
        subscription: Subscription,
        subscriptions: List<Subscription>,
        pinnedSubscriptionId: String?,
        accountSubscriptionIds: Set<String>,
    ): List<VpnProfile> {
        if (pinnedSubscriptionId == null) {
            bestPlan(subscription, subscriptions, accountSubscriptionIds)?.let { return it }
        }
        // Reached with a pin, or when the best-location tier returned null.
        return planFor(subscription, subscriptions, pinnedSubscriptionId, accountSubscriptionIds)
    }

    /**
     * The "best location" planning tier. Returns null when best-location mode
     * is off, there are no startable candidates or no location could be chosen.
     */
    suspend fun bestPlan(
        anchor: Subscription,
        subscriptions: List<Subscription>,
        accountSubscriptionIds: Set<String>,
    ): List<VpnProfile>? {
        val selectedId = runCatching { preferences.selectedVpnSubscriptionId.first() }.getOrNull()
        // Only the presence of a saved selection is passed on, not its value.
        if (!BestLocationStore.isEnabled(appContext, selectedId != null)) return null
        val accountScope = accountSubscriptionIds + anchor.id +
            relatedAccountIds(accountSubscriptionIds + anchor.id, subscriptions.map { it.id })
        // With empty accountSubscriptionIds the scope is ignored, so every startable server from
        // any account is a candidate.
        val candidates = subscriptions.filter { sub ->
            isStartable(sub) && (accountSubscriptionIds.isEmpty() || sub.id in accountScope)
        }
        if (candidates.isEmpty()) return null
        // The previous pick serves both as the ranking reference for the location options and as
        // an input to choose.
        val previousPick = BestLocationStore.pickHere(appContext)
        val routeStats = ConfigHealthReporter.routeStats(appContext)
        val realLatency = realLatencyBySubscription(candidates, routeStats)
        val streamingRank = runCatching { preferences.streamingRankEnabled.first() }.getOrDefault(true)
        val options = buildLocationOptions(
            candidates,
            realLatency,
            routeStats,
            streamingRank,
            // Rank relative to the previously picked server, or the anchor.
            previousPick?.subscriptionId ?: anchor.id,
        )
        val flagged = NetworkFlagStore.flaggedHere(appContext)
        val byId = candidates.associateBy { it.id }
        // Carrier memory: rank candidates by this network's affinity.
        val carrierNetwork = NetworkIdentity.current(appContext)
        // Gives null for ids outside the candidates, so those get no carrier score.
        val carrierScore: (String) -> Double? = { subscriptionId ->
            byId[subscriptionId]?.let { sub ->
                CarrierRanks.scoreFor(
                    carrierNetwork,
                    listOfNotNull(
                        routeKeyForSubscription(sub),
                        baseRouteKeyForSubscription(sub),
                    ),
                )
            }
        }
        val ruleCandidates = options.map {
            BestLocationRules.Candidate(
                it.country.code,
                it.rankedSubscriptionIds,
                it.available,
                it.healthGrade,
                it.rankingLatencyMs,
            )
        }
        val choice = BestLocationRules.choose(
            ruleCandidates,
            previousPick,
            System.currentTimeMillis(),
            { id -> byId[id]?.let { it.route?.let { route -> NetworkFlagRules.fingerprint(route) in flagged } } ?: false },
            carrierScore,
            // Success rate of a server's route from this device's stats.
            { id ->
                byId[id]
                    ?.let { routeKeyForSubscription(it) }
                    ?.let { routeStats[it] }
                    ?.let { stat ->
                        val attempts = stat.successes + stat.failures
                        // Example: 3 successes and 1 failure give 3 / 4 = 0.75; a route with no
                        // attempts yields null rather than 0.
                        if (attempts > 0) stat.successes.toDouble() / attempts else null
                    }
            },
            // Country codes of all candidates.
            candidates.map {
                CountryResolver.resolve(it.name, it.region, it.route?.sni, it.route?.host).code
            }.distinct(),
        ) ?: return null
        // Stored before planning, so the next call sees this choice as previousPick.
        BestLocationStore.remember(appContext, choice.pick)
        val subscription = byId[choice.pick.subscriptionId] ?: return null
        // No pinned id is passed, so the pin step in plannedIds leaves the order unchanged.
        return planFor(
            subscription = subscription,
            subscriptions = subscriptions,
            accountSubscriptionIds = accountSubscriptionIds,
        )
    }

    suspend fun planFor(
        subscription: Subscription,
        subscriptions: List<Subscription>,
        pinnedSubscriptionId: String? = null,
        accountSubscriptionIds: Set<String> = emptySet(),
    ): List<VpnProfile> {
        // Scope the ranking to the anchor's account when account ids are given;
        // the anchor itself always stays a candidate.
        val accountScope = accountSubscriptionIds.takeIf { it.isNotEmpty() }
            ?.plus(subscription.id)
            ?.let { accountScope(it, subscriptions) }
        // The anchor is kept even when it is not startable or falls outside the scope, so the
        // options built below can still contain it.
        val startable = subscriptions.filter { sub ->
            (isStartable(sub) && (accountScope == null || sub.id in accountScope)) || sub.id == subscription.id
        }
        // Real on-device route stats.
        val routeStats = ConfigHealthReporter.routeStats(appContext)
        val realLatency = realLatencyBySubscription(startable, routeStats)
        val streamingRank = runCatching { preferences.streamingRankEnabled.first() }.getOrDefault(true)
        val options = buildLocationOptions(
            startable,
            realLatency,
            routeStats,
            streamingRank,
            subscription.id,
        )
        val subscriptionCountry = CountryResolver.resolve(
            subscription.name,
            subscription.region,
            subscription.route?.sni,
            subscription.route?.host,
        )
        // Prefers the option for the anchor's own known country, else any option whose ranking
        // contains the anchor. Example: an anchor resolving to an unknown country skips the first
        // search. If neither matches, option is null and the ranking is just the anchor.
        val option = options.firstOrNull { it.country.code == subscriptionCountry.code && it.country.isKnown }
            ?: options.firstOrNull { subscription.id in it.rankedSubscriptionIds }
        val iranSmartRouting = runCatching { preferences.iranSmartRouting.first() }.getOrDefault(true)
        val feedMuxEnabled = runCatching { preferences.feedMuxEnabled.first() }.getOrDefault(false)
        val excludedApps = runCatching { preferences.excludedApps.first() }.getOrDefault(emptySet())
        val mediaCdnDnsBoost = runCatching { preferences.mediaCdnDnsBoost.first() }.getOrDefault(false)
        val fakeDnsAntiPoison = runCatching { preferences.fakeDnsAntiPoison.first() }.getOrDefault(false)
        val siteRules = plannedSiteRules(subscription.id)
        val finalMaskEnabled = runCatching { preferences.finalMaskEnabled.first() }.getOrDefault(true)
        // A failed or null read both fall back to FinalMaskMode.Smart.
        val finalMaskMode = runCatching { preferences.finalMaskMode.first() }
            .getOrNull() ?: FinalMaskMode.Smart
        val finalMaskUnsafeTls = runCatching { preferences.finalMaskUnsafeTls.first() }.getOrDefault(false)
        val streamingProfiles = runCatching { preferences.streamingAppProfiles.first() }.getOrDefault(emptyMap())
        val flaggedHere = NetworkFlagStore.flaggedHere(appContext)
        // Servers without a route map to null, so isFlagged reports them as not flagged.
        val routeById = startable.associate { it.id to it.route }
        // This device's network: ranks candidates by what worked on it before.
        val network = NetworkIdentity.current(appContext)
        val byId = startable.associateBy { it.id }
        val carrierScore: (String) -> Double? = { id ->
            byId[id]?.let { sub ->
                CarrierRanks.scoreFor(
                    network,
                    listOfNotNull(
                        routeKeyForSubscription(sub),
                        baseRouteKeyForSubscription(sub),
                    ),
                )
            }
        }
        // The anchor is added to the account ids so it sorts into the primary group in
        // accountRoutesFirst.
        val ranked = plannedIds(
            rankedIds = option?.rankedSubscriptionIds ?: listOf(subscription.id),
            accountIds = accountSubscriptionIds + subscription.id,
            streamingPins = streamingProfiles.values.toSet(),
            pinnedId = pinnedSubscriptionId,
            subscriptionId = subscription.id,
            isFlagged = { id ->
                routeById[id]?.let { NetworkFlagRules.fingerprint(it) in flaggedHere } ?: false
            },
            carrierScore = carrierScore,
        )
        // Ids whose profile fails to load are dropped; if every one fails, the anchor's profile is
        // loaded directly, and that call is not caught.
        val profiles = ranked.mapNotNull { subId ->
            runCatching { repository.vpnProfile(subId) }.getOrNull()
        }.ifEmpty { listOf(repository.vpnProfile(subscription.id)) }
        // Plan-wide overrides from the user's settings are applied to every
        // profile, then site rules, then the FinalMask expansion.
        return profiles.map { profile ->
            siteRules.applyTo(
                profile.copy(
                    iranSmartRouting = iranSmartRouting,
                    excludedApps = excludedApps,
                    feedMuxEnabled = feedMuxEnabled,
                    mediaCdnDnsBoost = mediaCdnDnsBoost,
                    fakeDnsAntiPoison = fakeDnsAntiPoison,
                ),
            )
        }.let { FinalMaskPolicy.expand(it, finalMaskEnabled, finalMaskMode, finalMaskUnsafeTls) }
    }

    /**
     * Checks in order: the feature switch, then the mode; each list is read only for the mode that
     * uses it, the other stays empty.
     */
    private suspend fun plannedSiteRules(subscriptionId: String): PlannedSiteRules {
        // Remote switch that turns the whole site-rules layer off.
        if (V22Features.current.siteRulesOff) return PlannedSiteRules.OFF
        val mode = runCatching { preferences.siteRulesMode.first() }.getOrNull() ?: SiteRulesMode.Off
        if (mode == SiteRulesMode.Off) return PlannedSiteRules.OFF
        val bypass = if (mode == SiteRulesMode.Bypass) {
            runCatching { preferences.siteRulesBypassList.first() }.getOrDefault(emptyList())
        } else {
            emptyList()
        }
        val only = if (mode == SiteRulesMode.OnlyListed) {
            runCatching { preferences.siteRulesOnlyList.first() }.getOrDefault(emptyList())
        } else {
            emptyList()
        }
        // A failed host lookup is passed on as null.
        val host = runCatching { repository.subscriptionSourceHost(subscriptionId) }.getOrNull()
        return PlannedSiteRules.of(mode, bypass, only, host, false)
    }

    companion object {
        /**
         * Example: 12 ranked ids are cut to 8 before the streaming bias; a pin equal to the anchor
         * but outside those 8 is then prepended, giving 9.
         */
        private const val MAX_AUTO_FALLBACK = 8

        /**
         * Decide the server ids to try, in order: the location's ranking biased
         * by carrier affinity, account routes first, flagged routes demoted,
         * capped at [MAX_AUTO_FALLBACK], then biased by streaming pins, with
         * [pinnedId] moved to the front when it is a valid pick.
         */
        fun plannedIds(
            rankedIds: List<String>,
            accountIds: Set<String>,
            streamingPins: Set<String>,
            pinnedId: String?,
            subscriptionId: String,
            isFlagged: (String) -> Boolean = { false },
            carrierScore: (String) -> Double? = { null },
        ): List<String> {
            // Order by this network's carrier affinity (no-op without carrier data).
            val carrier = CarrierRanks.order(rankedIds, carrierScore)
            // Flagged routes drop to the back.
            val window = NetworkFlagRules.demote(accountRoutesFirst(carrier, accountIds), isFlagged).take(MAX_AUTO_FALLBACK)
            // Demotion runs again on the streaming-biased list so that flagged ids again drop to
            // the back after the bias.
            val streamingBiased = NetworkFlagRules.demote(StreamingAppProfiles.biasRanking(window, streamingPins), isFlagged)
            return pinnedSubscriptionIdFirst(streamingBiased, pinnedId, subscriptionId)
        }

        /**
         * Moves a non-blank [pinnedId] to the front when it is one of the ranked
         * candidates or the chosen server itself; otherwise keeps the order.
         */
        fun pinnedSubscriptionIdFirst(rankedIds: List<String>, pinnedId: String?, subscriptionId: String): List<String> {
            // Example: rankedIds [a, b, c] with pin " c " trims to "c" and returns [c, a, b]. A
            // pin "z" that is neither ranked nor the anchor leaves the list unchanged. A pin equal
            // to the anchor but absent from the list is added, growing it by one.
            val pin = pinnedId?.trim()?.takeIf { it.isNotBlank() }
            if (pin == null || (pin !in rankedIds && pin != subscriptionId)) return rankedIds
            if (rankedIds.firstOrNull() == pin) return rankedIds
            return listOf(pin) + rankedIds.filterNot { it == pin }
        }

        /**
         * An exact, non-blank id present in the list wins. Otherwise, among servers whose route
         * key equals the trimmed pinned key, it prefers one in preferredIds, then one whose
         * "manual-" prefix state matches the pinned id's, then the first match. With no exact id
         * the middle tier never matches; with a blank key the result is null.
         */
        fun resolveManualPinnedId(
            subscriptions: List<Subscription>,
            pinnedId: String?,
            pinnedRouteKey: String?,
            preferredIds: Set<String> = emptySet(),
        ): String? {
            val exactId = pinnedId?.trim()?.takeIf { it.isNotBlank() }
            if (exactId != null && subscriptions.any { it.id == exactId }) return exactId

            // Fall back to servers sharing the pinned route key.
            val routeKey = pinnedRouteKey?.trim()?.takeIf { it.isNotBlank() } ?: return null
            val routeMatches = subscriptions.filter { routeKeyForSubscription(it) == routeKey }
            val importedPin = exactId != null && isImportedId(exactId)
            return routeMatches.firstOrNull { it.id in preferredIds }?.id
                ?: routeMatches.firstOrNull { exactId != null && isImportedId(it.id) == importedPin }?.id
                ?: routeMatches.firstOrNull()?.id
        }

        /**
         * Orders ids as: the account's own ids, then related ids, then the rest.
         */
        fun accountRoutesFirst(rankedIds: List<String>, accountIds: Set<String>): List<String> {
            // Example: rankedIds [manual-1, b, a] and accountIds {a}: related is {b}, so the
            // result is [a, b, manual-1].
            if (accountIds.isEmpty()) return rankedIds
            val related = relatedAccountIds(accountIds, rankedIds)
            val primary = rankedIds.filter { it in accountIds }
            val secondary = rankedIds.filter { it !in accountIds && it in related }
            val tail = rankedIds.filter { it !in accountIds && it !in related }
            val ordered = primary + secondary + tail
            // When the reordering changes nothing, the input list itself is returned.
            return ordered.takeUnless { it == rankedIds } ?: rankedIds
        }

        fun relatedAccountIds(accountIds: Set<String>, ids: Collection<String>): Set<String> {
            // If any account id carries the "manual-" prefix nothing is related; otherwise every
            // id without the prefix, minus the account's own ids, counts as related.
            if (accountIds.isEmpty() || accountIds.any { isImportedId(it) }) return emptySet()
            return ids.filterNot(::isImportedId).toSet() - accountIds
        }

        /**
         * Trims first, so " manual-x" also counts.
         */
        private fun isImportedId(id: String): Boolean = id.trim().startsWith("manual-")

        /**
         * The account's ids plus their related ids, as defined by relatedAccountIds, drawn from
         * all subscriptions.
         */
        fun accountScope(accountIds: Set<String>, subscriptions: List<Subscription>): Set<String> =
            accountIds + relatedAccountIds(accountIds, subscriptions.map { it.id })

        /**
         * Every server id sharing [subscriptionId]'s group key, plus the id
         * itself; just the id when it has no group key.
         */
        fun accountSubscriptionIds(
            groupKeys: Map<String, String>,
            subscriptions: List<Subscription>,
            subscriptionId: String,
        ): Set<String> {
            // Example: groupKeys {a: g, b: g, c: h} gives {a, b} for a, and {d} for an id d with
            // no key. The id is always included, even if it is not in subscriptions.
            val key = groupKeys[subscriptionId] ?: return setOf(subscriptionId)
            return subscriptions
                .filter { groupKeys[it.id] == key }
                .map { it.id }
                .toSet()
                .plus(subscriptionId)
        }

        fun bestStartableSubscription(
            subscriptions: List<Subscription>,
            preferredId: String? = null,
        ): Subscription? {
            // The preferred server is used only when it is startable; otherwise the first
            // startable server in list order is returned, or null if there is none.
            if (preferredId != null) {
                subscriptions
                    .firstOrNull { it.id == preferredId && isStartable(it) }
                    ?.let { return it }
            }
            return subscriptions.firstOrNull(::isStartable)
        }

        /**
         * Requires a present subscription URL and status Active or Limited; every other status is
         * not startable.
         */
        fun isStartable(subscription: Subscription): Boolean = subscription.subscriptionUrlPresent &&
            (subscription.status == SubscriptionStatus.Active || subscription.status == SubscriptionStatus.Limited)
    }
}
