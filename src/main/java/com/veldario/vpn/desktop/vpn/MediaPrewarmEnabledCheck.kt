/*
 * Waits, with no timeout, for the first value the media prewarm preference emits.
 */
package com.veldario.vpn.desktop.vpn

import kotlinx.coroutines.flow.first

class MediaPrewarmEnabledCheck(private val vpnService: DesktopVpnService) {
    suspend operator fun invoke(): Boolean =
        vpnService.appPreferences.mediaPrewarmEnabled.first()
}
