/*
 * Holds boolean switches decoded with kotlinx.serialization, where every missing key falls back to
 * false; five of the six map to snake_case keys.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * referral has no SerialName, so its JSON key is just referral.
 */
@Serializable
data class V22Switches(
    @SerialName("carrier_rank")
    val carrierRank: Boolean = false,
    @SerialName("net_status")
    val netStatus: Boolean = false,
    @SerialName("renew_center")
    val renewCenter: Boolean = false,
    val referral: Boolean = false,
    @SerialName("sub_sig_strict")
    val subSigStrict: Boolean = false,
    @SerialName("site_rules_off")
    val siteRulesOff: Boolean = false,
)
