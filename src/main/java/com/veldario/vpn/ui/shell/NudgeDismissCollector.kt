package com.veldario.vpn.ui.shell

import kotlinx.coroutines.flow.FlowCollector

/**
 * Коллектор событий переключения маршрута: снова разрешает подсказку
 * о более быстром сервере.
 */
internal class NudgeDismissCollector(private val viewModel: VeldarioAppViewModel) : FlowCollector<Pair<String?, Long?>> {
    override suspend fun emit(value: Pair<String?, Long?>) {
        // Route and timestamp are ignored; any switch re-enables the nudge.
        viewModel.fasterNudgeDismissed = false
    }
}
