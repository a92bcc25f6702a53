package com.veldario.vpn.ui.about

import androidx.compose.runtime.Stable

/** Every affordance of the About screen. All optional; each defaults to a no-op. */
@Stable
class AboutActions(
    val onBack: () -> Unit = {},
    val onUpdate: () -> Unit = {},
    val onCheckForUpdate: () -> Unit = {},
    val onPrivacy: () -> Unit = {},
    val onTerms: () -> Unit = {},
    val onManageData: () -> Unit = {},
    val onLicences: () -> Unit = {},
    val onDismissLicences: () -> Unit = {},
    val onWebsite: () -> Unit = {},
    val onReportProblem: () -> Unit = {},
)
