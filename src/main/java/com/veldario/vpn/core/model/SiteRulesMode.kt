/*
 * Site-rule modes, each keyed by a stored string.
 */
package com.veldario.vpn.core.model

enum class SiteRulesMode(val key: String) {
    Off("off"),
    Bypass("bypass"),
    OnlyListed("only");

    companion object {
        fun fromKey(value: String?): SiteRulesMode {
            // Null or unknown keys fall back to Off, while " ONLY " normalizes to only and gives
            // OnlyListed.
            val normalized = value?.trim()?.lowercase()
            return entries.firstOrNull { it.key == normalized } ?: Off
        }
    }
}
