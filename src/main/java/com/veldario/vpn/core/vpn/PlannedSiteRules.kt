package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.network.V22Features

/**
 * The site rules planned for a profile about to connect (SiteRulesMode).
 *
 * entries — the entries of the active mode's list (Bypass — bypassList, OnlyListed —
 * onlyList; with Off there are no entries); subscriptionHost — the subscription host to
 * store in the profile along with the rules, or null.
 */
data class PlannedSiteRules(
    val mode: SiteRulesMode,
    val entries: List<String>,
    val subscriptionHost: String?,
) {
    /** The profile with the mode key, the domain/IP lists of the entries and the subscription host; Off clears them. */
    fun applyTo(profile: VpnProfile): VpnProfile =
        if (mode == SiteRulesMode.Off) {
            // Off also clears the stored subscription host, not just the lists.
            profile.copy(
                siteRulesMode = SiteRulesMode.Off.key,
                siteRulesDomains = emptyList(),
                siteRulesIps = emptyList(),
                siteRulesSubHost = null,
            )
        } else {
            // The same entries feed both fields; SiteRuleLists splits them into domains and IPs.
            profile.copy(
                siteRulesMode = mode.key,
                siteRulesDomains = SiteRuleLists.domains(entries),
                siteRulesIps = SiteRuleLists.ips(entries),
                siteRulesSubHost = subscriptionHost,
            )
        }

    companion object {
        /** The overlay is switched off (Off). */
        val OFF = PlannedSiteRules(SiteRulesMode.Off, emptyList(), null)

        /**
         * The remoteOff default is read from V22Features.current on every call.
         */
        fun of(
            mode: SiteRulesMode,
            bypassList: List<String>,
            onlyList: List<String>,
            subscriptionHost: String?,
            remoteOff: Boolean = V22Features.current.siteRulesOff,
        ): PlannedSiteRules {
            // Remote kill switch: overrides the chosen mode; the given mode and lists are left untouched.
            if (remoteOff) return OFF
            val entries = when (mode) {
                // Off returns before the emptiness check, ignoring both lists and the subscription
                // host.
                SiteRulesMode.Off -> return OFF
                SiteRulesMode.Bypass -> bypassList
                SiteRulesMode.OnlyListed -> onlyList
            }
            // An empty list for the chosen mode also yields OFF, so a non-Off plan always carries
            // at least one entry, and the subscription host is then dropped.
            return if (entries.isEmpty()) OFF
            else PlannedSiteRules(mode, entries, subscriptionHost)
        }
    }
}
