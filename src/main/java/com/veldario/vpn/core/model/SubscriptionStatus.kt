/*
 * Subscription lifecycle states, mapped to lowercase snake_case JSON strings such as limited and
 * panel_missing.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SubscriptionStatus {
    @SerialName("active") Active,
    @SerialName("limited") Limited,
    @SerialName("expired") Expired,
    @SerialName("disabled") Disabled,
    @SerialName("panel_missing") PanelMissing
}
