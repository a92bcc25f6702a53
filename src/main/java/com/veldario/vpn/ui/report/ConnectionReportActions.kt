package com.veldario.vpn.ui.report

import androidx.compose.runtime.Stable

/**
 * The report's interaction handlers, gathered so the screen takes one parameter; each defaults to
 * a no-op.
 */
@Stable
internal class ConnectionReportActions(
    val onBack: () -> Unit = {},
    val onCheckAgain: () -> Unit = {},
    val onOpenDetails: () -> Unit = {},
    val onOpenHelp: () -> Unit = {},
    val onOpenIranApps: () -> Unit = {},
    val onOpenConnect: () -> Unit = {}
)
