package com.veldario.vpn.ui.connect

import com.veldario.vpn.core.network.LiveConnectionMeasurement

// A new measurement is a different instance, not merely an unequal one.
internal fun isMeasurementChanged(
    measurement: LiveConnectionMeasurement?,
    before: LiveConnectionMeasurement?,
): Boolean = measurement != null && measurement !== before
