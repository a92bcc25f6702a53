/*
 * Waits, with no timeout, for the first value the automatic switch preference emits.
 */
package com.veldario.vpn.desktop.vpn

import kotlinx.coroutines.flow.first

class AutomaticSwitchEnabledCheck(private val vpnService: DesktopVpnService) {
    suspend operator fun invoke(): Boolean =
        vpnService.appPreferences.automaticSwitchEnabled.first()
}
