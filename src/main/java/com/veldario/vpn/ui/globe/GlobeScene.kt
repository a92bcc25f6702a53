package com.veldario.vpn.ui.globe

import androidx.compose.runtime.Immutable

/**
 * The visual state of the globe: the current [GlobeMode], the probed candidates and the
 * target among them, an optional [GlobeMark] and the country codes that have cities.
 */
@Immutable
data class GlobeScene(
    val mode: GlobeMode = GlobeMode.Idle,
    val target: String? = null, // candidate.code
    val best: Boolean = false,
    val candidates: List<GlobeCandidate> = emptyList(),
    val mark: GlobeMark? = null,
    val cities: List<String> = emptyList(), // country codes
) {
    companion object {
        /**
         * Best mode probes at most the first three candidates.
         */
        const val MAX_PROBES = 3
    }

    /**
     * Everything that drives the choreography (never the candidates, never the cities), so a
     * re-ranked candidate list or a new city list can never restart it.
     */
    val choreographyKey: List<Any?> get() = listOf(mode, target, best, mark)

    /**
     * Which nodes get probed: the first [MAX_PROBES] candidates when picking the best one,
     * otherwise only the target (taken from the candidates when it is among them).
     */
    val probes: List<GlobeCandidate>
        get() = when {
            // Best with no candidates falls through to the target branch.
            best && candidates.isNotEmpty() -> candidates.take(MAX_PROBES)
            // A target missing from the candidates is still probed, built from its code alone.
            target != null -> listOf(candidates.firstOrNull { it.code == target } ?: GlobeCandidate(target))
            else -> emptyList()
        }
}
