package com.veldario.vpn.ui.report

import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.HxTone

/**
 * A check's verdict, each paired with its tone and word: [Pass] verified, [Pending] working,
 * [Warn] caution, [Fail] alert, [Off] idle.
 */
enum class CheckVerdict(val tone: HxTone, val word: Copy) {
    /**
     * Each verdict is fixed to one tone and word, so reordering changes ordinals but never that
     * pairing.
     */
    Pass(HxTone.Verified, ReportCopy.verdictPass),
    Pending(HxTone.Working, ReportCopy.verdictPending),
    Warn(HxTone.Caution, ReportCopy.verdictWarn),
    Fail(HxTone.Alert, ReportCopy.verdictFail),
    Off(HxTone.Idle, ReportCopy.verdictOff)
}
