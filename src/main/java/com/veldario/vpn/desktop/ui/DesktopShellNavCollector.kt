package com.veldario.vpn.desktop.ui

import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.ShellNavigator

import kotlinx.coroutines.flow.FlowCollector

/**
 * Drains [ShellNavigator]'s pending requests whenever the collected list of
 * requested destinations is non-empty.
 */
class DesktopShellNavCollector(private val nav: ShellNavigator) : FlowCollector<List<AppDestination>> {
    override suspend fun emit(value: List<AppDestination>) {
        // The list contents are unused. Only non-emptiness triggers drainRequests, and empty
        // emissions are ignored.
        if (value.isNotEmpty()) nav.drainRequests()
    }
}
