/*
 * Fixed test-tag strings for the Settings body's fold, notes and diagnostics rows.
 */
package com.veldario.vpn.ui.settings

/** Stable test tags for the Settings body. */
object SettingsV3Tags {
    const val AdvancedFold = "settings_advanced_fold"
    const val KillSwitchNote = "settings_kill_switch_note"
    const val KillSwitchOnlyNote = "settings_kill_switch_only_note"
    const val Diagnostics = "settings_diagnostics"
    const val RunCheck = "settings_diagnostics_run"
    /**
     * check("exit") yields "settings_check_exit"; the name is used as given, so equal names give
     * equal tags.
     */
    fun check(name: String) = "settings_check_$name"
}
