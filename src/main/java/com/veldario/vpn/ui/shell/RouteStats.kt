package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.cache.ConfigHealthStat
import com.veldario.vpn.core.data.ConfigHealthReporter
import com.veldario.vpn.platform.Context

/**
 * Per-route config health stats, as reported by [ConfigHealthReporter].
 */
internal suspend fun routeStats(
    appContext: Context,
): Map<String, ConfigHealthStat> = ConfigHealthReporter.routeStats(appContext)
