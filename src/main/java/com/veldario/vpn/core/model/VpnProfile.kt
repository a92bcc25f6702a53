/*
 * Describes one VPN profile as a kotlinx-serializable data class, with snake_case wire keys and
 * defaults that fill in any optional key a decoded payload lacks. Its toString keeps identifiers
 * and config out of logs.
 */
package com.veldario.vpn.core.model

import com.veldario.vpn.core.vpn.DeviceTier
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Decoding never reads deviceTier because it is transient, so every decoded profile carries
 * DeviceTier.MID until a copy sets another tier; a missing siteRulesMode falls back to the string
 * off.
 */
@Serializable
data class VpnProfile(
    val id: String,
    @SerialName("subscription_id") val subscriptionId: String,
    val label: String,
    val protocol: VpnProtocol,
    val route: VpnRoute,
    @SerialName("redacted_config_preview") val redactedConfigPreview: String,
    @SerialName("raw_config") val rawConfig: String? = null,
    @SerialName("iran_smart_routing") val iranSmartRouting: Boolean = true,
    @SerialName("excluded_apps") val excludedApps: Set<String> = emptySet(),
    @SerialName("feed_mux_enabled") val feedMuxEnabled: Boolean = false,
    @SerialName("block_quic") val blockQuic: Boolean = false,
    @SerialName("media_cdn_dns_boost") val mediaCdnDnsBoost: Boolean = false,
    @SerialName("fake_dns_anti_poison") val fakeDnsAntiPoison: Boolean = false,
    @SerialName("finalmask_variant") val finalMaskVariant: FinalMaskVariant = FinalMaskVariant.Control,
    @SerialName("finalmask_last_resort") val finalMaskLastResort: Boolean = false,
    @SerialName("service_group_id") val serviceGroupId: String = "",
    @SerialName("site_rules_mode") val siteRulesMode: String = "off",
    @SerialName("site_rules_domains") val siteRulesDomains: List<String> = emptyList(),
    @SerialName("site_rules_ips") val siteRulesIps: List<String> = emptyList(),
    @SerialName("site_rules_sub_host") val siteRulesSubHost: String? = null,
    // Evidence-tier controls are excluded from persisted/exported envelopes.
    @Transient val deviceTier: DeviceTier = DeviceTier.MID,
) {
    /**
     * Overrides the generated toString so debug output routes ids through safeDebugIdentifier and
     * reduces label and rawConfig to presence flags; excluded apps, site rules and the other
     * toggles are left out entirely.
     */
    override fun toString(): String =
        "VpnProfile(id=${safeDebugIdentifier(id)}, " +
            "subscriptionId=${safeDebugIdentifier(subscriptionId)}, " +
            "labelPresent=${label.isNotBlank()}, protocol=$protocol, " +
            "finalMaskVariant=$finalMaskVariant, route=$route, " +
            "rawConfigPresent=${!rawConfig.isNullOrBlank()})"
}
