/*
 * Holds the id of the running engine core and asks the engine, via a named call, for that core's
 * uplink and downlink counters.
 */
package com.veldario.vpn.core.engine

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object ActiveTunnel {
    /**
     * Volatile so a write on one thread is seen by readers on others; null makes trafficTotals
     * return null without calling the engine.
     */
    @Volatile var coreId: String? = null

    fun trafficTotals(): TrafficTotals? {
        // Read once into a local so a concurrent reset cannot change the id mid-call.
        val id = coreId ?: return null
        // Any failure of the engine call yields null; missing counters count as 0.
        return runCatching {
            val r = EngineRuntime.client.call(
                "trafficTotals",
                buildJsonObject { put("coreId", JsonPrimitive(id)) },
                3_000,
            ).jsonObject
            TrafficTotals(
                uplink = r["uplink"]?.jsonPrimitive?.longOrNull ?: 0,
                downlink = r["downlink"]?.jsonPrimitive?.longOrNull ?: 0,
            )
        }.getOrNull()
    }
}
