/*
 * Copies each emitted kill-switch value into the service, then on the main handler releases or
 * installs the blackhole and republishes the kill-switch state.
 */
package com.veldario.vpn.desktop.vpn

import kotlinx.coroutines.flow.FlowCollector

class KillSwitchCollector(
    private val service: DesktopVpnService,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        service.killSwitchEnabled = value
        if (!value) {
            service.mainHandler.post {
                service.releaseBlackhole()
                service.republishKillSwitchState()
            }
        } else {
            service.mainHandler.post {
                // The blackhole is added only while the user wants a connection and no profile is
                // active.
                if (service.userWantsConnection && service.activeProfile == null) {
                    service.installKillSwitchBlackholeIfMissing()
                }
                service.republishKillSwitchState()
            }
        }
    }
}
