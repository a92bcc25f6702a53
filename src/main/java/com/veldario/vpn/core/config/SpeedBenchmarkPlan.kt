package com.veldario.vpn.core.config

import com.veldario.vpn.core.cache.ConfigHealthStat
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.telemetry.ConfigIdentity
import com.veldario.vpn.core.vpn.SiteRulesSpec
import com.veldario.vpn.core.vpn.XrayConfig

/**
 * How long the last speed-benchmark result stays trusted before an
 * opportunistic re-probe is due.
 */
const val OPPORTUNISTIC_STALE_MILLIS: Long = 12L * 60L * 60L * 1000L

private const val UNKNOWN_LOCATION_CODE = "xx"

/**
 * Pure assembly of the benchmark fleet: pairs each [BenchmarkableConfig] with
 * its runtime `config.json` (built via [runtimeConfigOf]) and its location
 * coordinates. Configs whose runtime config is null or blank are dropped.
 *
 * [routeStats] holds the historical connect success/failure counts keyed by
 * the subscription's route key.
 */
fun buildBenchmarkTargets(
    configs: List<BenchmarkableConfig>,
    routeStats: Map<String, ConfigHealthStat>,
    runtimeConfigOf: (VpnProfile) -> String? = ::defaultRuntimeConfig,
): List<BenchmarkTarget> =
    configs.mapNotNull { entry ->
        val runtimeConfig = runtimeConfigOf(entry.profile)?.takeIf(String::isNotBlank) ?: return@mapNotNull null
        val subscription = entry.subscription
        val location = CountryResolver.resolve(
            subscription.name,
            subscription.region,
            subscription.route?.sni,
            subscription.route?.host,
        )
        val key = routeKeyForSubscription(subscription)
        val stat = key?.let(routeStats::get)
        // Zero when the subscription has no route key or no stats entry. The ratio is then null
        // rather than 0, which also makes the `stat!!` below non-null. Example: 3 successes and 1
        // failure give 0.75.
        val totalProbes = (stat?.successes ?: 0) + (stat?.failures ?: 0)
        BenchmarkTarget(
            subscriptionId = subscription.id,
            locationCode = location.code.ifBlank { UNKNOWN_LOCATION_CODE },
            identity = ConfigIdentity.from(entry.profile),
            configJson = runtimeConfig,
            protocol = subscription.protocol,
            priorSuccessRate = if (totalProbes > 0) stat!!.successes.toDouble() / totalProbes else null,
            priorAttempts = totalProbes,
        )
    }

/**
 * Any exception while building the runtime config becomes null, so that config is dropped from the
 * benchmark instead of failing the whole fleet.
 */
private fun defaultRuntimeConfig(profile: VpnProfile): String? {
    val raw = profile.rawConfig?.takeIf(String::isNotBlank) ?: return null
    return runCatching {
        XrayConfig.fromRuntimeConfig(
            rawConfig = raw,
            iranSmartRouting = profile.iranSmartRouting,
            feedMuxEnabled = profile.feedMuxEnabled,
            mediaCdnDnsBoost = profile.mediaCdnDnsBoost,
            fakeDnsAntiPoison = profile.fakeDnsAntiPoison,
            siteRules = SiteRulesSpec.OFF,
        )
    }.getOrNull()
}

/**
 * Whether a silent re-benchmark should run. Never while connected.
 * [lastRunAtMillis] null (never benchmarked) always asks; otherwise only a
 * result older than [thresholdMillis] triggers another run.
 */
fun shouldOpportunisticallyRebenchmark(
    lastRunAtMillis: Long?,
    nowMillis: Long,
    connected: Boolean,
    thresholdMillis: Long = OPPORTUNISTIC_STALE_MILLIS,
): Boolean {
    // Checked before the null case, so a never-benchmarked config still waits until disconnected.
    if (connected) return false
    val last = lastRunAtMillis ?: return true
    // Inclusive bound: with the 12 h default, a run at 0 and now = 43,200,000 is already due. A
    // clock that moved backwards gives a negative gap and never triggers a run.
    return nowMillis - last >= thresholdMillis
}
