package com.veldario.vpn.core.vpn

/**
 * All three conditions must hold. Without an untried sibling, the result is always false.
 */
object VpnThroughputFloorGate {
    /**
     * Данные считаются мёртвыми, если есть неопробованная альтернатива, спрос держался
     * не меньше [minDemandTicks] тиков, а лучшая скорость вниз осталась ниже [floorKbps].
     */
    fun isDeadData(
        bestDownlinkKbps: Long,
        demandTicks: Int,
        floorKbps: Long,
        minDemandTicks: Int,
        hasUntriedSibling: Boolean,
    ): Boolean = hasUntriedSibling && demandTicks >= minDemandTicks && bestDownlinkKbps < floorKbps
}
