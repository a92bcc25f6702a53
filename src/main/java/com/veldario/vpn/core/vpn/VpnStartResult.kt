/*
 * A VPN start either succeeds or fails with a reason.
 */
package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.network.VeldarioRedactor

sealed interface VpnStartResult {
    data object Started : VpnStartResult
    data class Failed(val reason: String) : VpnStartResult {
        override fun toString(): String {
            // Only the printed form is redacted; the stored reason itself is unchanged.
            return "Failed(reason=${VeldarioRedactor.redact(reason)})"
        }
    }
}
