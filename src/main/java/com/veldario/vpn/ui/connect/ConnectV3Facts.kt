package com.veldario.vpn.ui.connect

import com.veldario.vpn.ui.globe.GlobeCandidate

/**
 * Live facts for the connect screen, derived from the locations store
 * (LocationsUiState).
 */
data class ConnectV3Facts(
    /** Up to three available locations, the best pick's country first, then lowest ping. */
    val candidates: List<GlobeCandidate> = emptyList(),
    /** Every distinct non-blank country code, store order. */
    val countries: List<String> = emptyList(),
    val routeCount: Int = 0,
)
