package com.veldario.vpn.desktop

import com.veldario.vpn.core.model.DashboardState

/** Whether a dashboard snapshot has arrived. */
internal suspend fun hasDashboardState(state: DashboardState?): Boolean = state != null
