/*
 * Builds the report's four check rows from the connection status, exit proof, live stats and
 * routing settings, returned in tunnel, exit, Iranian apps and speed order. Each check is its own
 * `when` chain in which the first matching branch wins, so branch order decides the verdict. No
 * check reads another check's result; they share only the derived `state` and `isLive` values.
 */
package com.veldario.vpn.ui.report

import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.connection.ConnectionStatus
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.model.ExitProof
import com.veldario.vpn.ui.model.LiveStats

/**
 * The four report checks, in display order: tunnel, exit, Iranian apps and
 * speed. Each verdict is derived from state the caller already holds.
 */
fun reportChecks(
    status: ConnectionStatus,
    exit: ExitProof?,
    live: LiveStats?,
    iranSmartRouting: Boolean,
    fasterRouteSuggested: Boolean,
    siteRulesMode: SiteRulesMode = SiteRulesMode.Off,
): List<ReportCheck> {
    val state = status.state
    val isLive = state.isLive
    // Reconnecting and KillSwitchBlocked both count as recovery, and this is tested before
    // `isLive`, so either one shows Warn whatever `isLive` reports.
    val recovering = state == ConnectionState.Reconnecting || state == ConnectionState.KillSwitchBlocked

    val tunnel = when {
        recovering -> ReportCheck(CheckKind.Tunnel, CheckVerdict.Warn, ReportCopy.tunnelRestoring)
        isLive -> ReportCheck(CheckKind.Tunnel, CheckVerdict.Pass, ReportCopy.tunnelUp)
        // Disconnecting is left out here, so a tunnel being torn down is not shown as opening and
        // falls through to Off.
        state.isBusy && state != ConnectionState.Disconnecting ->
            ReportCheck(CheckKind.Tunnel, CheckVerdict.Pending, ReportCopy.tunnelOpening)
        state == ConnectionState.Failed -> ReportCheck(CheckKind.Tunnel, CheckVerdict.Fail, ReportCopy.tunnelFailed)
        else -> ReportCheck(CheckKind.Tunnel, CheckVerdict.Off, ReportCopy.tunnelOff)
    }

    val exitCheck = when {
        // Exit passes only in Connected; any other live state stays Pending even when an exit
        // proof is already held.
        exit != null && state == ConnectionState.Connected ->
            ReportCheck(
                CheckKind.Exit,
                CheckVerdict.Pass,
                ReportCopy.exitVerified.with("country" to exit.countryName),
            )
        isLive -> ReportCheck(CheckKind.Exit, CheckVerdict.Pending, ReportCopy.exitChecking)
        else -> ReportCheck(CheckKind.Exit, CheckVerdict.Off, ReportCopy.exitOff)
    }

    val iran = when {
        // OnlyListed overrides the smart-routing flag, and its verdict depends on `isLive` alone.
        siteRulesMode == SiteRulesMode.OnlyListed ->
            ReportCheck(
                CheckKind.IranianApps,
                if (isLive) CheckVerdict.Pass else CheckVerdict.Off,
                ReportCopy.iranAppsOnlyListed,
            )
        // With smart routing off, the check warns even while disconnected.
        !iranSmartRouting -> ReportCheck(CheckKind.IranianApps, CheckVerdict.Warn, ReportCopy.iranAppsOff)
        isLive -> ReportCheck(CheckKind.IranianApps, CheckVerdict.Pass, ReportCopy.iranAppsOn)
        else -> ReportCheck(CheckKind.IranianApps, CheckVerdict.Off, ReportCopy.iranAppsReady)
    }

    val ping = live?.pingMillis
    val speed = when {
        !isLive -> ReportCheck(CheckKind.Speed, CheckVerdict.Off, ReportCopy.speedOff)
        // A suggested faster route outranks the measured ping, so even a good ping shows Warn
        // here.
        fasterRouteSuggested -> ReportCheck(CheckKind.Speed, CheckVerdict.Warn, ReportCopy.speedFaster)
        ping == null -> ReportCheck(CheckKind.Speed, CheckVerdict.Pending, ReportCopy.speedMeasuring)
        else -> {
            // The measured ping, formatted for both languages.
            val value = Copy(
                HxFormat.latency(ping, AppLanguage.Fa),
                HxFormat.latency(ping, AppLanguage.En),
            )
            // Only Good passes; Ok and every other grade warn and differ only in their text.
            when (LatencyGrade.of(ping)) {
                LatencyGrade.Good ->
                    ReportCheck(CheckKind.Speed, CheckVerdict.Pass, ReportCopy.speedGood.with("ping" to value))
                LatencyGrade.Ok ->
                    ReportCheck(CheckKind.Speed, CheckVerdict.Warn, ReportCopy.speedOk.with("ping" to value))
                else ->
                    ReportCheck(CheckKind.Speed, CheckVerdict.Warn, ReportCopy.speedSlow.with("ping" to value))
            }
        }
    }

    return listOf(tunnel, exitCheck, iran, speed)
}
