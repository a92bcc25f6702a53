/*
 * Defines one constant string tag for each Settings control, note or action, each a distinct value
 * starting with settings_, so tests and the screen share one fixed identifier per element.
 */
package com.veldario.vpn.ui.settings

/** Test tags the Settings screen exposes. */
object SettingsTags {
    const val AutoSwitch = "settings_auto_switch"
    const val KillSwitch = "settings_kill_switch"
    const val Video = "settings_video"
    const val SmartRouting = "settings_smart_routing"
    const val SplitTunnel = "settings_split_tunnel"
    const val ReconnectNote = "settings_reconnect_note"
    const val ReduceMotion = "settings_reduce_motion"
    const val Notifications = "settings_notifications"
    const val NotificationsTurnOn = "settings_notifications_turn_on"
    const val Advanced = "settings_advanced"
    const val VideoRun = "settings_video_run"
    const val ExperimentalOn = "settings_experimental_on"
}
