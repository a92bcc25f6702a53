package com.veldario.vpn.ui.wing

/**
 * Counters of wing compositions, ticks and draws; [reset] sets them back to zero.
 */
internal object WingDiagnostics {
    var compositions: Int = 0
    var ticks: Int = 0
    var draws: Int = 0

    /**
     * All three are zeroed together so they cover the same interval.
     */
    fun reset() {
        compositions = 0
        ticks = 0
        draws = 0
    }
}
