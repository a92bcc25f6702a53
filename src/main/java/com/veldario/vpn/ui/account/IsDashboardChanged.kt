package com.veldario.vpn.ui.account

import com.veldario.vpn.core.model.DashboardState

/**
 * `true` for the first [DashboardState] observed that is not equal to
 * [before]. Used by [awaitDashboardChange].
 */
internal fun isDashboardChanged(before: DashboardState, current: DashboardState): Boolean =
    current != before
