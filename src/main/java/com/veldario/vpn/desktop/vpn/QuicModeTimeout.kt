/*
 * Returns the first QUIC mode preference string emitted, or null when nothing arrives within 3,000
 * ms.
 */
package com.veldario.vpn.desktop.vpn

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class QuicModeTimeout(private val vpnService: DesktopVpnService) {
    suspend operator fun invoke(): String? = withTimeoutOrNull(3_000L) {
        vpnService.appPreferences.quicMode.first()
    }
}
