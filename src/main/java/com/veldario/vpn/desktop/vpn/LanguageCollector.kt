/*
 * Turns each emitted language tag into an AppLanguage through fromTag and stores it on the
 * service.
 */
package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.ui.copy.AppLanguage
import kotlinx.coroutines.flow.FlowCollector

class LanguageCollector(
    private val service: DesktopVpnService,
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        service.language = AppLanguage.fromTag(value)
    }
}
