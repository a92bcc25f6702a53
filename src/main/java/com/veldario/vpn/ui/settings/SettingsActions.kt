/*
 * Bundles the callbacks that user actions trigger; each defaults to an empty lambda, so callers
 * pass only the handlers they need.
 */
package com.veldario.vpn.ui.settings

import androidx.compose.runtime.Stable
import com.veldario.vpn.ui.copy.AppLanguage

/**
 * Compose may treat it as stable, since every property is a read-only val fixed at construction.
 */
@Stable
class SettingsActions(
    val onBack: () -> Unit = {},
    val onLanguage: (AppLanguage) -> Unit = {},
    val onIranSmartRouting: (Boolean) -> Unit = {},
    val onAutomaticSwitch: (Boolean) -> Unit = {},
    val onKillSwitch: (Boolean) -> Unit = {},
    val onOpenSplitTunnel: () -> Unit = {},
    val onOptimiseForVideo: () -> Unit = {},
    val onReduceMotion: (ReduceMotionChoice) -> Unit = {},
    val onOpenNotificationSettings: () -> Unit = {},
    val onOpenAdvanced: () -> Unit = {},
    val onReportProblem: () -> Unit = {},
    val onRunDiagnostics: () -> Unit = {},
    val onOpenSiteRules: () -> Unit = {},
)
