/*
 * Suspends until vm.liveMeasurement, read through snapshotFlow, is non-null and a different
 * instance from before, so the result is never null despite its type.
 */
package com.veldario.vpn.ui.connect

import androidx.compose.runtime.snapshotFlow
import com.veldario.vpn.core.network.LiveConnectionMeasurement
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import kotlinx.coroutines.flow.first

internal suspend fun waitForLiveMeasurement(
    vm: VeldarioAppViewModel,
    before: LiveConnectionMeasurement?,
): LiveConnectionMeasurement? =
    snapshotFlow { vm.liveMeasurement }.first { isMeasurementChanged(it, before) }
