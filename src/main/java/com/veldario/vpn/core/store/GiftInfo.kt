/*
 * Gift offer state decoded with kotlinx.serialization; every property has a default.
 */
package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GiftInfo(
    val enabled: Boolean = false,
    val eligible: Boolean = false,
    val reason: String? = null,
    @SerialName("data_gb") val dataGb: Int = 10,
    val days: Int = 10,
    val claim: GiftClaimInfo? = null,
)
