package com.veldario.vpn.ui.locations

import com.veldario.vpn.core.cache.ConfigHealthStat

/** One route's latest probe result. */
private class RouteProbe(
    val stat: ConfigHealthStat?,
    val tested: Boolean,
    /** Whether the probe answered. */
    val answered: Boolean
)
