package com.veldario.vpn.ui.connect

import com.veldario.vpn.ui.copy.Copy

/**
 * Map a reconnect-cause slug to the user-visible caption shown while the
 * tunnel reconnects.
 *
 * Matching is by case-insensitive substring, checked in order, so more
 * specific slugs (e.g. `network_restored`) are tested before broader ones
 * (`network`). Unknown slugs return `null`.
 */
object ConnectReasons {

    /** The caption for [reason], or `null` when it isn't one we recognise. */
    fun of(reason: String?): Copy? {
        // Null and whitespace-only reasons both become empty here, so they return null below.
        val r = reason?.lowercase()?.trim().orEmpty()
        if (r.isEmpty()) return null
        return when {
            // First match wins, so "masking_network_lost" still gets the masking caption.
            r.contains("masking") -> ConnectCopy.reasonMasking
            r.contains("network_restored") -> ConnectCopy.reasonNetworkBack
            r.contains("network_lost") -> ConnectCopy.reasonOffline
            r.contains("unreachable") -> ConnectCopy.reasonUnreachable
            // Stays after the two specific network checks, since "network_restored" also contains
            // "network".
            r.contains("network") -> ConnectCopy.reasonNetworkChanged
            r.contains("user_switch") -> ConnectCopy.reasonSwitch
            // Stems cover variants: "throttl" matches throttle, throttled and throttling.
            r.contains("throttl") || r.contains("slow") || r.contains("degrad") ->
                ConnectCopy.reasonSlow
            r.contains("quic") || r.contains("buffer") -> ConnectCopy.reasonVideo
            r.contains("engine") || r.contains("died") || r.contains("crash") ->
                ConnectCopy.reasonRebuilt
            r.contains("wake") || r.contains("doze") || r.contains("sleep") ->
                ConnectCopy.reasonWake
            else -> null
        }
    }
}
