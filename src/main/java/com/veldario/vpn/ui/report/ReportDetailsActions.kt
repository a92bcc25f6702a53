package com.veldario.vpn.ui.report

import androidx.compose.runtime.Stable

/**
 * @property onBack dismiss the report.
 * @property onOpenConnect open the connect screen.
 */
@Stable
class ReportDetailsActions(
    val onBack: () -> Unit = {},
    val onOpenConnect: () -> Unit = {},
)
