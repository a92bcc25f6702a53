package com.veldario.vpn.ui.account

import com.veldario.vpn.core.vpn.VpnConnectionPhase

/** Predicate used by [awaitDisconnectedPhase]. */
internal fun isDisconnected(phase: VpnConnectionPhase): Boolean =
    phase == VpnConnectionPhase.Disconnected
