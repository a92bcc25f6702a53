/*
 * Returns the first adaptive QUIC buffering preference value, or null if none arrives within 3,000
 * ms.
 */
package com.veldario.vpn.desktop.vpn

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class AdaptiveQuicBufferingTimeout(private val vpnService: DesktopVpnService) {
    suspend operator fun invoke(): Boolean? = withTimeoutOrNull(3_000L) {
        vpnService.appPreferences.adaptiveQuicBufferingEnabled.first()
    }
}
