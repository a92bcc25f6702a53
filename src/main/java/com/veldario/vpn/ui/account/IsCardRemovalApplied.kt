package com.veldario.vpn.ui.account

import com.veldario.vpn.core.model.DashboardState

/**
 * `true` once [current] is different from [before]. Used by
 * [awaitCardRemovalApplied].
 */
internal fun isCardRemovalApplied(before: DashboardState, current: DashboardState): Boolean =
    current != before
