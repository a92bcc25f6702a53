/*
 * Lists the row kinds TechnicalDetails can show; the enum order matches the order from() builds
 * its rows in.
 */
package com.veldario.vpn.ui.report

import com.veldario.vpn.ui.copy.Copy

enum class TechnicalField(val label: Copy) {
    Protocol(ReportDetailsCopy.protocol),
    Endpoint(ReportDetailsCopy.endpoint),
    Transport(ReportDetailsCopy.transport),
    Security(ReportDetailsCopy.security),
    ServerName(ReportDetailsCopy.serverName),
    RouteName(ReportDetailsCopy.routeName),
}
