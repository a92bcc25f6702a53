package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.model.SiteRulesMode

/**
 * Site rules: which addresses bypass the VPN or are the only ones routed through it.
 */
data class SiteRulesSettings(
    val mode: SiteRulesMode = SiteRulesMode.Off,
    val bypassList: List<String> = emptyList(),
    val onlyList: List<String> = emptyList(),
) {
    /**
     * Off has no list, so effectiveMode stays Off and activeCount is 0 for that mode.
     */
    fun listFor(forMode: SiteRulesMode): List<String> = when (forMode) {
        SiteRulesMode.Bypass -> bypassList
        SiteRulesMode.OnlyListed -> onlyList
        SiteRulesMode.Off -> emptyList()
    }

    /** The mode that actually applies: Off when turned off remotely or when the mode's list is empty. */
    fun effectiveMode(remotelyOff: Boolean): SiteRulesMode =
        if (!remotelyOff && listFor(mode).isNotEmpty()) mode else SiteRulesMode.Off

    /** Number of entries that apply (0 = nothing applies). */
    fun activeCount(remotelyOff: Boolean): Int =
        if (effectiveMode(remotelyOff) == SiteRulesMode.Off) 0 else listFor(mode).size

    /**
     * canApply accepts Bypass with an empty list; effectiveMode then reports Off for it.
     */
    companion object {
        val OFF = SiteRulesSettings()

        /** Only‑listed mode needs at least one address. */
        fun canApply(mode: SiteRulesMode, onlyList: List<String>): Boolean =
            mode != SiteRulesMode.OnlyListed || onlyList.isNotEmpty()

        /** Whether the notice about site rules being turned off remotely should still be shown. */
        fun offNoticeDue(remotelyOff: Boolean, mode: SiteRulesMode, alreadyShown: Boolean): Boolean =
            remotelyOff && mode != SiteRulesMode.Off && !alreadyShown
    }
}
