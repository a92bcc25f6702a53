/*
 * Forwards each AppEvent collected from a flow to performEvent, together with the held view model.
 */
package com.veldario.vpn.desktop

import com.veldario.vpn.ui.shell.AppEvent
import com.veldario.vpn.ui.shell.VeldarioAppViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class AppEventCollector(
    private val vm: VeldarioAppViewModel,
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) = performEvent(vm, value)
}
