@file:JvmName("ConnectV3FactsKt")

package com.veldario.vpn.ui.connect

import com.veldario.vpn.core.cache.ConfigHealthStat
import com.veldario.vpn.core.vpn.BestLocationState
import com.veldario.vpn.core.vpn.ConnectFailure
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.ui.globe.GlobeCandidate
import com.veldario.vpn.ui.locations.LocationItem
import com.veldario.vpn.ui.locations.LocationsUiState
import com.veldario.vpn.ui.locations.locationsUiState
import com.veldario.vpn.ui.model.LocationSummary
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.bestLocationState
import com.veldario.vpn.ui.shell.subscription

/**
 * Pure derivation of the facts from [locations]; every input is explicit.
 */
internal fun connectV3Facts(
    locations: LocationsUiState,
    bestPick: String?,
): ConnectV3Facts {
    // Blank country codes are dropped from both candidates and countries, but routeCount is passed
    // through unfiltered.
    val real = locations.locations.filter { it.countryCode.isNotBlank() }
    // False sorts before true, so the best pick's country leads, and a null ping counts as
    // Long.MAX_VALUE and goes last. With a null bestPick, order is by ping alone. For example,
    // pings 80 (best), null and 40 give 80, 40, null.
    val candidates = real
        // Available locations only, the best pick's country first, then lowest ping.
        .filter { it.available }
        .sortedWith(
            compareBy<LocationItem> { it.countryCode != bestPick }
                .thenBy { it.pingMillis ?: Long.MAX_VALUE },
        )
        .take(3)
        .map { GlobeCandidate(it.countryCode, it.pingMillis) }
    return ConnectV3Facts(
        candidates = candidates,
        countries = real.map { it.countryCode }.distinct(),
        routeCount = locations.routeCount,
    )
}

/**
 * Uses [locations] when given, otherwise derives them from the model;
 * yields empty facts when that derivation fails.
 */
internal fun VeldarioAppViewModel.connectV3Facts(
    stats: Map<String, ConfigHealthStat>,
    locations: LocationsUiState? = null,
): ConnectV3Facts {
    val uiLocations = locations
        ?: runCatching {
            locationsUiState(stats, true)
        }.getOrNull()
        ?: return ConnectV3Facts()
    return connectV3Facts(uiLocations, bestLocationState.value.countryCode)
}

/**
 * Country of the subscription currently being dialed or connected, or null
 * when disconnected, unknown or blank.
 */
internal fun VeldarioAppViewModel.dialedCountry(): String? {
    val status = vpnStatus
    // Every phase other than Disconnected counts as dialed.
    if (status.phase == VpnConnectionPhase.Disconnected) return null
    val dialed = subscription(status.subscriptionId) ?: return null
    // A blank code becomes null, so callers test for one absent case.
    return LocationSummary.from(dialed, automatic = true).countryCode
        .ifBlank { null }
}

/**
 * Overlays the v3 facts, best-location state, failure, dialed country and
 * throughput series onto this state.
 */
internal fun ConnectUiState.withV3(
    best: BestLocationState,
    failure: ConnectFailure?,
    facts: ConnectV3Facts,
    dialed: String?,
    throughput: List<Long>,
): ConnectUiState = copy(
    best = best,
    failure = failure,
    candidates = facts.candidates,
    tryingCountry = dialed,
    countries = facts.countries,
    routeCount = facts.routeCount,
    throughput = throughput,
)
