package com.veldario.vpn.core.vpn

/** Result of parsing a pasted block of site rules. */
data class SiteRulesParseReport(
    val entries: List<String>,
    val added: List<String>,
    val needsVpn: List<String>,
    val duplicates: Int,
    val covered: List<SiteRuleCovered>,
    val errors: List<SiteRuleParse.Rejected>,
    val dropped: Int,
)
