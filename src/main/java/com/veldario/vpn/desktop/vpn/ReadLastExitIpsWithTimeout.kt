package com.veldario.vpn.desktop.vpn

import kotlinx.coroutines.withTimeoutOrNull

// Returns null when the stored exit IPs could not be read within three seconds.
suspend fun readLastExitIpsWithTimeout(service: DesktopVpnService): Map<String, String>? = withTimeoutOrNull(3_000) {
    // Null means timeout, distinct from an empty map read in time.
    readLastExitIps(service)
}
