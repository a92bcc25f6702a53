/*
 * Returns the first kill switch preference value; null means 3,000 ms passed without one, not that
 * it is off.
 */
package com.veldario.vpn.desktop.vpn

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class VpnKillSwitchTimeout(private val vpnService: DesktopVpnService) {
    suspend operator fun invoke(): Boolean? = withTimeoutOrNull(3_000L) {
        vpnService.appPreferences.vpnKillSwitchEnabled.first()
    }
}
