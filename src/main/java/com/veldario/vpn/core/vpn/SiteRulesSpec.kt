package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.model.SiteRulesMode

/**
 * Per-config site rules: the [mode] together with the rule domains and IPs and the pinned
 * domains and IPs.
 */
data class SiteRulesSpec(
    val mode: SiteRulesMode,
    val domains: List<String> = emptyList(),
    val ips: List<String> = emptyList(),
    val pinDomains: List<String> = emptyList(),
    val pinIps: List<String> = emptyList(),
) {
    val isOff: Boolean get() = mode == SiteRulesMode.Off

    /** Compact form for logging. Never emits domain contents. */
    val summary: String
        get() = if (isOff) {
            "site_rules=off"
        } else {
            "site_rules=${mode.key}/${domains.size}d+${ips.size}ip"
        }

    companion object {
        /**
         * Shared spec for mode Off with all four lists empty. Data-class equality makes it equal
         * to any other spec built that way.
         */
        val OFF = SiteRulesSpec(SiteRulesMode.Off)
    }
}
