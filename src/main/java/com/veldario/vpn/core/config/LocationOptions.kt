package com.veldario.vpn.core.config

import com.veldario.vpn.core.cache.ConfigHealthStat
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.telemetry.ConfigIdentity
import com.veldario.vpn.core.telemetry.RouteKeys
import com.veldario.vpn.core.vpn.XdriveTransport

/** Effective throughput (kbps) below which a measured location grades as
 *  [LocationHealthGrade.Poor]. */
const val HEALTH_MIN_USABLE_KBPS = 1_000L

/** How long a config's verification stays fresh for [gradeLocationHealth]
 *  (15 minutes). Older proof grades the location as Unknown. */
const val HEALTH_VERIFY_FRESHNESS_MS = 15L * 60_000L

/**
 * Grade a location row's current best config from its persisted health
 * stat. No network call is made here.
 */
fun gradeLocationHealth(
    stat: ConfigHealthStat?,
    unverified: Boolean,
    nowMillis: Long = System.currentTimeMillis()
): LocationHealthGrade {
    if (stat == null || unverified) return LocationHealthGrade.Unknown
    // Freshness: see HEALTH_VERIFY_FRESHNESS_MS.
    val lastProof = maxOf(stat.lastVerifiedAt, stat.lastTunVerifiedAt)
    val verified = lastProof > 0L || stat.bestLatencyMs > 0L
    // The window is inclusive, so proof exactly 15 minutes old is still fresh. A proof timestamp
    // later than nowMillis also counts as fresh.
    val fresh = lastProof > 0L && nowMillis - lastProof <= HEALTH_VERIFY_FRESHNESS_MS
    if (!verified || !fresh) return LocationHealthGrade.Unknown
    val attempts = stat.successes + stat.failures
    // Null when there were no attempts, so the success-rate rule is skipped rather than treating
    // zero attempts as failure.
    val successRate = if (attempts > 0) stat.successes.toDouble() / attempts else null
    // A failure counts as recent only when it is newer than the last success, so a later success
    // clears the flag.
    val recentlyFailed = stat.lastFailureAt > 0L && stat.lastFailureAt > stat.lastSuccessAt
    val deadData = stat.effectiveThroughputSamples > 0 &&
        stat.effectiveThroughputKbps < HEALTH_MIN_USABLE_KBPS
    val goodData = stat.effectiveThroughputSamples > 0 &&
        stat.effectiveThroughputKbps > 0
    // Order matters here: low throughput or a low success rate outranks a recent failure. For
    // example, 3 successes and 4 failures give a rate of about 0.43, which grades Poor even if the
    // last attempt succeeded. A rate of exactly 0.5 is not Poor.
    return when {
        deadData -> LocationHealthGrade.Poor
        successRate != null && successRate < 0.5 -> LocationHealthGrade.Poor
        recentlyFailed -> LocationHealthGrade.Degraded
        // With fresh proof and no failure signal, the grade is Healthy whether or not throughput
        // was sampled.
        goodData -> LocationHealthGrade.Healthy
        else -> LocationHealthGrade.Healthy
    }
}

/** This config's full route key (base key plus [RouteKeys.extra]), or null
 *  when it has no usable route. */
fun routeKeyForSubscription(subscription: Subscription): String? {
    val base = baseRouteKeyForSubscription(subscription) ?: return null
    val route = subscription.route ?: return null
    // The full key extends the base key, so configs that differ only in extra route components
    // share a base key but not a full key.
    return base + RouteKeys.extra(route)
}

/** Route key from host, port, protocol and transport only ("tcp" when the
 *  transport is blank), or null when there is no route or host. */
fun baseRouteKeyForSubscription(subscription: Subscription): String? {
    val route = subscription.route ?: return null
    val host = route.host.trim()
    if (host.isBlank()) return null
    // A blank transport is keyed as "tcp", so a blank and an explicit "tcp" transport produce the
    // same key.
    return RouteKeys.of(host, route.port, ConfigIdentity.serialName(subscription.protocol), route.transport.trim().ifBlank { "tcp" })
}

/** Route key for the route the tunnel profile selected, including the extra
 *  route components from [RouteKeys.extra]. Null when the host is blank. */
fun routeKeyForVpnProfile(profile: VpnProfile): String? {
    val host = profile.route.host.trim()
    if (host.isBlank()) return null
    return RouteKeys.of(
        host,
        profile.route.port,
        ConfigIdentity.serialName(profile.protocol),
        profile.route.transport.trim().ifBlank { "tcp" },
        RouteKeys.extra(profile.route)
    )
}

/** Map each subscription to its measured handshake latency, read from the
 *  persisted per-route health store.
 *
 *  A subscription without a route key or without a stat gets no entry. A
 *  route with a measured latency maps to it; a probed route with no
 *  unverified reachability maps to an explicit null. */
fun realLatencyBySubscription(
    subscriptions: List<Subscription>,
    routeStats: Map<String, ConfigHealthStat>
): Map<String, Long?> {
    val out = HashMap<String, Long?>()
    for (sub in subscriptions) {
        val key = routeKeyForSubscription(sub) ?: continue
        val stat = routeStats[key] ?: continue
        // There are three outcomes. A positive latency maps to itself. A route probed at least
        // once with no unverified reachability maps to null, marking it tried without a result.
        // Anything else gets no entry.
        if (stat.bestLatencyMs > 0) {
            // Keyed by subscription id, so subscriptions sharing a route key get the same value.
            out[sub.id] = stat.bestLatencyMs
        } else if (stat.unverifiedReachable <= 0 && stat.probeAttempts > 0) {
            out[sub.id] = null
        }
        // Unverified-only routes (reachable but nothing measured): no map entry.
    }
    return out
}

/**
 * Display latency: the route's measured edge ping when positive, else its
 * best handshake latency. Entries otherwise follow
 * [realLatencyBySubscription].
 */
fun displayLatencyBySubscription(
    subscriptions: List<Subscription>,
    routeStats: Map<String, ConfigHealthStat>
): Map<String, Long?> {
    val out = HashMap<String, Long?>()
    for (sub in subscriptions) {
        val key = routeKeyForSubscription(sub) ?: continue
        val stat = routeStats[key] ?: continue
        if (stat.bestLatencyMs > 0) {
            // The edge ping replaces the handshake latency only when a handshake latency exists.
            // For example, edge 40 with handshake 120 shows 40, and edge 0 shows 120.
            out[sub.id] = stat.bestEdgePingMs?.takeIf { it > 0 } ?: stat.bestLatencyMs
        } else if (stat.unverifiedReachable <= 0 && stat.probeAttempts > 0) {
            out[sub.id] = null
        }
    }
    return out
}

/**
 * Group subscriptions by source country and pick the best route in each group.
 *
 * A subscription missing from [latencyBySubId] counts as reachable but
 * untested. Options are sorted available first, then known countries, then
 * by English country name.
 */
fun buildLocationOptions(
    subscriptions: List<Subscription>,
    latencyBySubId: Map<String, Long?>,
    routeStats: Map<String, ConfigHealthStat>,
    // Passed to the ranking as its streaming priority.
    streamingWeighting: Boolean = true,
    // The currently selected config; used as the ranking incumbent only when
    // it belongs to the country group being ranked.
    selectedSubscriptionId: String? = null,
    // Clock for the silence check and health grading.
    nowMillis: Long = System.currentTimeMillis()
): List<LocationOption> {
    // groupBy creates a group only for countries that have subscriptions, so each group's
    // candidate list is non-empty. Groups keep first-appearance order until the final sort.
    return subscriptions
        .groupBy { CountryResolver.resolve(it.name, it.region, it.route?.sni, it.route?.host) }
        .map { (country, subs) ->
            val routeUnverified = mutableMapOf<String, Boolean>()
            val stats = mutableMapOf<String, ConfigHealthStat?>()
            var routeProvenSilent = false
            val candidates = subs.map { s ->
                val wasProbed = s.id in latencyBySubId
                val ping = latencyBySubId[s.id]
                val key = routeKeyForSubscription(s)
                val stat = key?.let { routeStats[it] }
                // Kept per subscription so the best config's stat can be looked up after ranking.
                stats[s.id] = stat

                val attempts = stat?.let { it.successes + it.failures } ?: 0
                // attempts is positive only when stat is non-null, so the !! cannot throw here.
                val successRate = if (attempts > 0) stat!!.successes.toDouble() / attempts else null
                val recentFailure = stat != null && stat.lastFailureAt > 0 &&
                    stat.lastFailureAt > stat.lastSuccessAt
                // Unverified means there is no probe ping, the stored stat saw the route reachable
                // without proof, and no handshake latency was ever measured. Such a candidate gets
                // null in both ping fields, so it is ranked without a number.
                val candidateUnverified = ping == null &&
                    stat != null &&
                    stat.unverifiedReachable > 0 &&
                    stat.bestLatencyMs <= 0
                routeUnverified[s.id] = candidateUnverified
                // Probed without a result, but not drawn unreachable yet.
                if (wasProbed && ping == null && !candidateUnverified &&
                    stat != null && !RouteSilence.drawnUnreachable(stat, nowMillis)
                ) {
                    routeProvenSilent = true
                }
                // Displayed number is the edge ping when one was measured,
                // else the probe ping; an unverified route shows none.
                val edgePing = stat?.bestEdgePingMs?.takeIf { it > 0 }
                // pingMs prefers the stored edge ping over the probe ping, while livePingMs keeps
                // the probe ping. For example, edge 35 and probe 90 give pingMs 35 and livePingMs
                // 90. The preference rank uses the base key, so configs that differ only in extra
                // route components share a rank.
                ConfigCandidate(
                    subscriptionId = s.id,
                    protocol = s.protocol,
                    pingMs = if (routeUnverified[s.id] == true) null else (edgePing ?: ping),
                    reachable = routeUnverified[s.id] == true || !wasProbed || ping != null,
                    successRate = successRate,
                    attempts = attempts,
                    recentlyFailed = recentFailure,
                    throughputKbps = stat?.bestThroughputKbps?.takeIf { it > 0 },
                    throughputSamples = stat?.throughputSamples ?: 0,
                    uploadKbps = stat?.bestUploadKbps?.takeIf { it > 0 },
                    reachableUnverified = routeUnverified[s.id] == true,
                    rankingLatencyMs = if (routeUnverified[s.id] == true) null else ping,
                    ispRankKbps = ConfigRankingStore.rankFor(
                        baseRouteKeyForSubscription(s)
                    ),
                    lastResort = XdriveTransport.isXdrive(s.route?.transport)
                )
            }
            // The selected config is the incumbent only when it is in this
            // country's candidates.
            val incumbentId = selectedSubscriptionId?.takeIf { id ->
                candidates.any { it.subscriptionId == id }
            }
            val ranked = ConfigSelection.rank(
                candidates,
                streamingWeighting = streamingWeighting,
                incumbentId = incumbentId
            )
            // The top-ranked candidate supplies the option's config, latency, unverified flag,
            // tunnel verification time and health grade.
            val best = ranked.first()
            LocationOption(
                country = country,
                configCount = subs.size,
                bestSubscriptionId = best.subscriptionId,
                rankedSubscriptionIds = ranked.map { it.subscriptionId },
                bestLatencyMs = best.pingMs,
                available = candidates.any { it.reachable } ||
                    // A probed route that is silent but not drawn unreachable
                    // keeps the country selectable.
                    routeProvenSilent,
                bestUnverified = routeUnverified[best.subscriptionId] == true,
                // 0 when the best config has no stat.
                lastTunVerifiedAt = stats[best.subscriptionId]?.lastTunVerifiedAt ?: 0L,
                rankingLatencyMs = best.rankingLatencyMs,
                healthGrade = gradeLocationHealth(
                    stats[best.subscriptionId],
                    routeUnverified[best.subscriptionId] == true,
                    nowMillis
                )
            )
        }
        .sortedWith(
            // Available first, then known countries, then by English name.
            compareByDescending<LocationOption> { it.available }
                .thenByDescending { it.country.isKnown }
                .thenBy { it.country.englishName }
        )
}

/**
 * Next config in the same country to fall back to after [failedSubId]
 * fails, skipping configs already in [tried]. Null when the failed config
 * is unknown or no sibling is left.
 */
fun nextFallbackSubscriptionId(
    subscriptions: List<Subscription>,
    failedSubId: String,
    tried: Set<String>,
    latencyBySubId: Map<String, Long?>
): String? {
    val failed = subscriptions.firstOrNull { it.id == failedSubId } ?: return null
    val country = CountryResolver.resolve(failed.name, failed.region, failed.route?.sni, failed.route?.host)
    // Countries match by code only. The failed config and every id in tried are excluded.
    val sameCountry = subscriptions.filter { sub ->
        sub.id != failedSubId && sub.id !in tried &&
            CountryResolver.resolve(sub.name, sub.region, sub.route?.sni, sub.route?.host).code == country.code
    }
    if (sameCountry.isEmpty()) return null
    // Unprobed configs count as reachable; probed ones only with a ping.
    val candidates = sameCountry.map { s ->
        val probed = s.id in latencyBySubId
        val ping = latencyBySubId[s.id]
        // Only ping and reachability feed this pick; health stats and the ranking store are not
        // consulted.
        ConfigCandidate(
            subscriptionId = s.id,
            protocol = s.protocol,
            pingMs = ping,
            reachable = !probed || ping != null,
            lastResort = XdriveTransport.isXdrive(s.route?.transport)
        )
    }
    // Null when pickBest returns no candidate.
    return ConfigSelection.pickBest(candidates)?.subscriptionId
}
