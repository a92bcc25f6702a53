package com.veldario.vpn.ui.help

import androidx.compose.runtime.Stable

/**
 * Every Help interaction, gathered into ONE stable parameter.
 */
@Stable
class HelpActions(
    val onBack: () -> Unit = {},
    val onAttachDetails: (Boolean) -> Unit = {},
    val onCategory: (HelpCategory) -> Unit = {},
    val onService: (String) -> Unit = {},
    val onNote: (String) -> Unit = {},
    val onContact: (String) -> Unit = {},
    val onAddScreenshot: () -> Unit = {},
    val onRemoveScreenshot: () -> Unit = {},
    val onSend: () -> Unit = {},
    val onWriteAnother: () -> Unit = {},
    val onOpenTicket: (String) -> Unit = {},
    val onSeeAllTickets: () -> Unit = {},
    val onCopyBundle: () -> Unit = {},
    val onTelegram: () -> Unit = {},
    val onShowTour: () -> Unit = {},
    val onReportProblem: () -> Unit = {},
    val onOpenSupportInbox: () -> Unit = {},
)
