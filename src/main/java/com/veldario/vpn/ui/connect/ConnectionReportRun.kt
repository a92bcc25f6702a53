/*
 * Runs a timed connection check: it sets checking, waits for a fresh measurement, pads the run to
 * a minimum length, then records checkedAt and clears checking.
 */
package com.veldario.vpn.ui.connect

import androidx.compose.runtime.MutableState
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun runConnectionReport(
    vm: VeldarioAppViewModel,
    checking: MutableState<Boolean>,
    checkedAt: MutableState<Long>,
) {
    checking.value = true
    val started = System.currentTimeMillis()
    val before = vm.liveMeasurement
    // The result is discarded, so after four seconds with no new measurement the check still
    // finishes normally.
    withTimeoutOrNull(4_000L) { waitForLiveMeasurement(vm, before) }
    // The check lasts at least 900 ms.
    val spent = System.currentTimeMillis() - started
    if (spent < 900L) delay(900L - spent)
    checkedAt.value = System.currentTimeMillis()
    checking.value = false
}
