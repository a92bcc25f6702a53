package com.veldario.vpn.ui.locations

import com.veldario.vpn.core.cache.ConfigHealthStat

/**
 * The persisted stats plus whether the cache had been read, so that an empty
 * map from a not-yet-loaded cache is not mistaken for "never probed".
 */
data class RouteStatsRead(
    val stats: Map<String, ConfigHealthStat>,
    val loaded: Boolean
)
