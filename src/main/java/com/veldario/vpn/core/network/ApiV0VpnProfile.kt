/*
 * Holds one VPN profile decoded from snake_case JSON keys; raw_config may be absent, and then it
 * decodes as null.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiV0VpnProfile(
    val id: String,
    @SerialName("subscription_id")
    val subscriptionId: Long,
    val label: String,
    val protocol: String,
    val route: ApiV0VpnRoute,
    @SerialName("redacted_config_preview")
    val redactedConfigPreview: String,
    @SerialName("raw_config")
    val rawConfig: String? = null,
) {
    /**
     * The preview is left out, and rawConfig appears only as a presence flag, so its text never
     * reaches logs.
     */
    override fun toString(): String {
        return "ApiV0VpnProfile(id=$id, subscriptionId=$subscriptionId, label=${label.safeDebug()}, " +
            "protocol=${protocol.safeDebug()}, route=$route, rawConfigPresent=${rawConfig.isPresent()})"
    }
}
