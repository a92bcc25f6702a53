/*
 * Copies each emitted Boolean into the service's automatic-switch flag, and when it is false,
 * posts the cancellation of any pending automatic server switch to the main handler.
 */
package com.veldario.vpn.desktop.vpn

import kotlinx.coroutines.flow.FlowCollector

class AutomaticSwitchCollector(
    private val service: DesktopVpnService,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        service.automaticSwitchEnabled = value
        if (!value) {
            service.mainHandler.post { service.cancelPendingAutomaticServerSwitch() }
        }
    }
}
