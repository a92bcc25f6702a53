package com.veldario.vpn.ui.locations

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.copy.AppLanguage

/**
 * Defaults describe a ready, empty, online list with the speed test allowed. favourites and
 * routeCount are getters, not stored fields, so every read filters or sums locations again and
 * copy() never leaves them stale.
 */
@Immutable
data class LocationsUiState(
    val phase: LocationsPhase = LocationsPhase.Ready,
    val locations: List<LocationItem> = emptyList(),
    val smartChoice: LocationItem? = null,
    val recents: List<LocationItem> = emptyList(),
    val speedTest: SpeedTestUi = SpeedTestUi.Idle,
    /** Whether the whole-list speed test may be started. */
    val speedTestAllowed: Boolean = true,
    /** True when the stored list is shown without a network. */
    val offline: Boolean = false,
    /** True while the list is being re-fetched over the current content. */
    val refreshing: Boolean = false,
    /** Non-null when the subscription with this id needs renewing. */
    val renewSubscriptionId: String? = null,
    /** Non-null when the account with this id should be switched. */
    val switchAccountId: String? = null,
    /** Non-null reason the list is blocked. */
    val blockedReason: String? = null,
    /** The Best row, or `null` when it is not shown. */
    val best: BestRowUi? = null,
    /** Whether the flat per-route list is shown. */
    val showRoutes: Boolean = false,
) {
    /** Locations marked as favourite. */
    val favourites: List<LocationItem>
        get() = locations.filter { it.favorite }

    /** Favourite locations in display order for [language]. */
    fun favouritesIn(language: AppLanguage): List<LocationItem> = orderLocationItems(favourites, language)

    /** Total number of routes across all locations. */
    val routeCount: Int get() = locations.sumOf { it.routes.size }

    /**
     * This class never trims recents; the limit is only declared here.
     */
    companion object {
        /** How many recently-used locations may be shown. */
        const val MAX_RECENTS: Int = 3
    }
}
