package com.veldario.vpn.desktop.vpn

import kotlinx.coroutines.withTimeoutOrNull

// Returns null when the preference could not be read within three seconds.
suspend fun refreshKillSwitchPreferenceWithTimeout(service: DesktopVpnService): Boolean? = withTimeoutOrNull(3_000) {
    // The probe is cancelled at the deadline, so it must suspend cooperatively.
    service.probeKillSwitchPreference()
}
