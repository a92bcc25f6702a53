package com.veldario.vpn.ui.report

import com.veldario.vpn.ui.design.HxTone

/**
 * The coarse kind of an event, which drives the dot's tone.
 */
enum class ReportEventKind(val tone: HxTone) {
    /**
     * Reconnected, Dropped and SlowSwitched share Caution, so the tone alone cannot tell them
     * apart.
     */
    Connected(HxTone.Verified),
    Failed(HxTone.Alert),
    Reconnected(HxTone.Caution),
    Dropped(HxTone.Caution),
    SlowSwitched(HxTone.Caution),
    BetterRoute(HxTone.Working),
}
