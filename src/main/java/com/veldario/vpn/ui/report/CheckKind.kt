package com.veldario.vpn.ui.report

import com.veldario.vpn.ui.copy.Copy

/**
 * The four kinds of check the report runs, each with its title copy.
 */
enum class CheckKind(val title: Copy) {
    /**
     * Declaration order sets each kind's ordinal and its place in entries.
     */
    Tunnel(ReportCopy.checkTunnel),
    Exit(ReportCopy.checkExit),
    IranianApps(ReportCopy.checkIranApps),
    Speed(ReportCopy.checkSpeed)
}
