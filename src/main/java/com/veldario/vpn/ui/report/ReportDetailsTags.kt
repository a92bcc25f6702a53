/*
 * Holds the string test tags for the connection details screen: fixed constants for sections and
 * controls, plus two builders for tags known only at runtime.
 */
package com.veldario.vpn.ui.report

/**
 * Test tags for the Connection Details surface. [check] is indexed by position (0-based)
 * so rows stay addressable without coupling to their content.
 */
object ReportDetailsTags {
    const val Session = "details_session"
    const val Timer = "details_timer"
    const val SessionDown = "details_session_down"
    const val SessionUp = "details_session_up"
    const val NotConnected = "details_not_connected"
    const val GoToConnect = "details_go_to_connect"
    const val Route = "details_route"
    const val Exit = "details_exit"
    const val ExitPending = "details_exit_pending"
    const val Performance = "details_performance"
    const val Ping = "details_ping"
    const val DownloadSpeed = "details_download_speed"
    const val UploadSpeed = "details_upload_speed"
    const val Plan = "details_plan"
    const val PlanBar = "details_plan_bar"
    const val Checks = "details_checks"
    const val ChecksEmpty = "details_checks_empty"
    const val Technical = "details_technical"
    const val TechnicalToggle = "details_technical_toggle"
    const val TechnicalBody = "details_technical_body"

    /**
     * The index is used as given, so check(0) gives "details_check_0"; the tag follows row
     * position, not content.
     */
    fun check(index: Int) = "details_check_$index"
    /**
     * Lowercases the enum entry's name, so a field named toggle or body would match
     * TechnicalToggle or TechnicalBody.
     */
    fun technical(field: TechnicalField) = "details_technical_${field.name.lowercase()}"
}
