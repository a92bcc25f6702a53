package com.veldario.vpn.core.data

// Orders services by the position of their subscription id in [existingOrder]; ids not found sort last.
internal class ExistingOrderComparator(
    private val existingOrder: List<String>,
) : Comparator<ManualVeldarioRepository.ManualService> {
    /**
     * Unknown ids all map to Int.MAX_VALUE and tie with each other; a repeated id counts at its
     * first index.
     */
    override fun compare(a: ManualVeldarioRepository.ManualService, b: ManualVeldarioRepository.ManualService): Int =
        compareValues(
            existingOrder.indexOf(a.subscription.id).let { if (it >= 0) it else Int.MAX_VALUE },
            existingOrder.indexOf(b.subscription.id).let { if (it >= 0) it else Int.MAX_VALUE },
        )
}
