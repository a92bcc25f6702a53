package com.veldario.vpn.ui.connect

/**
 * Test tags for the connect screen, so tests locate a piece of the screen
 * without matching on its wording.
 */
object ConnectTags {
    /**
     * The only value without the connect_ prefix. Tests match on the string itself, so changing
     * any value here changes what they find.
     */
    const val Wing = "veldario_wing"

    // What is happening.
    const val Hero = "connect_hero"
    /**
     * Values must stay distinct, because a single-node lookup by tag fails when two nodes share
     * one.
     */
    const val StatusTitle = "connect_status_title"
    const val StatusSentence = "connect_status_sentence"
    const val ReasonLine = "connect_reason_line"
    const val WarmupHint = "connect_warmup_hint"

    // How long and how fast.
    const val Timer = "connect_timer"
    const val ExitLine = "connect_exit_line"

    // The exit IP.
    const val ExitIp = "connect_exit_ip"
    /**
     * ExitIpValue, ExitIpMarker and ExitIpNote tag the parts inside the ExitIp node.
     */
    const val ExitIpValue = "connect_exit_ip_value"
    const val ExitIpMarker = "connect_exit_ip_marker"
    const val ExitIpNote = "connect_exit_ip_note"

    // What to do next.
    const val PrimaryAction = "connect_action_primary"
    const val SecondaryAction = "connect_action_secondary"

    // The server and the controls.
    const val LocationPill = "connect_location_pill"
    const val ShareServer = "connect_share_server"
    const val ReportButton = "connect_report_button"
    const val LiveStrip = "connect_live_strip"
    /**
     * Down, up and ping tag the readings inside LiveStrip.
     */
    const val LiveDown = "connect_live_down"
    const val LiveUp = "connect_live_up"
    const val LivePing = "connect_live_ping"
    const val UpdatePill = "connect_update_pill"
    const val Card = "connect_card"
    const val Strip = "connect_strip"
    const val PlanCells = "connect_plan_cells"
    const val TryingLine = "connect_trying_line"
    const val CancelAction = "connect_cancel"
    const val UpdatePillHint = "connect_update_pill_hint"
    const val Banner = "connect_banner"
    const val BannerAction = "connect_banner_action"
    const val BannerDismiss = "connect_banner_dismiss"
    const val Bell = "connect_bell"
    const val BellEmber = "connect_bell_ember"
    const val ServiceChip = "connect_service_chip"

    // Wing slot.
    const val Placeholder = "connect_placeholder"
}
