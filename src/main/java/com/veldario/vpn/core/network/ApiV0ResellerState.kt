/*
 * Holds reseller state decoded with kotlinx.serialization; a missing dashboard field decodes to an
 * empty map.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ApiV0ResellerState(
    val active: Boolean,
    val status: String,
    val dashboard: Map<String, JsonElement> = emptyMap(),
) {
    /**
     * Passes status and dashboard through the debug helpers instead of printing their raw values.
     */
    override fun toString(): String =
        "ApiV0ResellerState(active=$active, status=${safeDebug(status)}, dashboardKeys=${debugKeys(dashboard)})"
}
