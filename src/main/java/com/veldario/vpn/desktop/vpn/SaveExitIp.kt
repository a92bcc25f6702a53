package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.vpn.VerifiedEgress

/**
 * Stores found.ip under location; other VerifiedEgress fields are not persisted.
 */
suspend fun saveExitIp(
    service: DesktopVpnService,
    location: String,
    found: VerifiedEgress,
) {
    // A failure to persist the exit IP is ignored.
    runCatching { service.appPreferences.saveLastExitIp(location, found.ip) }
}
