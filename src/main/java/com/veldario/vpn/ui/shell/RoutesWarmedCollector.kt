package com.veldario.vpn.ui.shell

import kotlinx.coroutines.flow.FlowCollector

/**
 * Коллектор флага прогрева маршрутов: при `true` отмечает в настройках,
 * что маршруты были прогреты хотя бы раз.
 */
internal class RoutesWarmedCollector(private val viewModel: VeldarioAppViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False is ignored, so this never resets the once-flag.
        if (value) viewModel.preferences.markRoutesWarmedOnce()
    }
}
