package com.veldario.vpn.desktop.ui.pages

import com.veldario.vpn.core.telemetry.ProblemSignals
import com.veldario.vpn.ui.connect.ConnectActions

/**
 * Callbacks wired into the desktop connect page: [connect] is the shared engine, every other
 * action defaults to a no-op.
 */
class ConnectPageActions(
    val connect: ConnectActions,
    val onQuickLocation: (QuickLocation) -> Unit = {},
    val onRenew: (portalUrl: String) -> Unit = {},
    val onReportProblem: () -> Unit = {},
    val onSwitchAccount: (targetProfileId: String) -> Unit = {},
    val onProblemReport: (ProblemSignals.Active) -> Unit = {},
    val onProblemDismiss: () -> Unit = {},
    val onCheckAgain: (profileId: String) -> Unit = {},
    val onPaymentProblem: () -> Unit = {},
    val onOpenSiteRules: () -> Unit = {}
)
