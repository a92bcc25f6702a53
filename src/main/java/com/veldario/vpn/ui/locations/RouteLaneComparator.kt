package com.veldario.vpn.ui.locations

import com.veldario.vpn.ui.model.RouteLane
import kotlin.comparisons.compareValues

/**
 * Orders route lanes by their declaration order.
 */
private class RouteLaneComparator : Comparator<RouteLane> {
    /**
     * Ordinal follows declaration, so reordering RouteLane's entries changes this order.
     */
    override fun compare(a: RouteLane, b: RouteLane): Int =
        compareValues(a.ordinal, b.ordinal)
}
