/*
 * Holds the whole Settings screen state as one immutable value; fields from videoRunning on have
 * defaults, so callers must supply only the language, toggles, excluded-app count and motion and
 * video flags.
 */
package com.veldario.vpn.ui.settings

import androidx.compose.runtime.Immutable
import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.shell.SiteRulesSettings

/**
 * Immutable state for the Settings screen.
 */
@Immutable
data class SettingsUiState(
    val language: AppLanguage,
    val iranSmartRouting: Boolean,
    val automaticSwitch: Boolean,
    val killSwitch: Boolean,
    val excludedAppCount: Int,
    val reduceMotion: ReduceMotionChoice,
    val notificationsBlocked: Boolean,
    val canOptimiseForVideo: Boolean,
    val videoRunning: Boolean = false,
    val connected: Boolean = false,
    val experimentalOn: Boolean = false,
    val diagnostics: DiagnosticsResult? = null,
    val siteRules: SiteRulesSettings = SiteRulesSettings.OFF,
    val siteRulesRemotelyOff: Boolean = false,
) {
    /**
     * Recomputed on every read, so it stays in step with siteRules: true only when its effective
     * mode, given siteRulesRemotelyOff, is OnlyListed.
     */
    val onlyListedRuns: Boolean
        get() = siteRules.effectiveMode(siteRulesRemotelyOff) == SiteRulesMode.OnlyListed
}
