package com.veldario.vpn.desktop.ui

import com.veldario.vpn.core.supportinbox.SupportInboxNav
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.ShellNavigator

import kotlinx.coroutines.flow.FlowCollector

/**
 * Routes a requested support-thread id: consumes it from [SupportInboxNav]
 * and navigates the [ShellNavigator] straight to that thread.
 */
class DesktopShellIdCollector(private val nav: ShellNavigator) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null means no thread is requested. Consuming before navigating takes the id even if go
        // throws.
        if (value != null) {
            SupportInboxNav.consume()
            nav.go(AppDestination.SupportThread(value))
        }
    }
}
