package com.veldario.vpn.ui.report

/**
 * testTag helpers. Use these identifiers in assertions rather than parsing formatted text.
 */
object ReportTags {
    const val Summary = "report_summary"
    const val Timer = "report_timer"
    const val Exit = "report_exit"

    // Separate tags for the exit card's pending and restoring states.
    const val ExitPending = "report_exit_pending"
    const val ExitRestoring = "report_exit_restoring"

    const val Streaming = "report_streaming"

    const val CheckAgain = "report_check_again"
    const val Checks = "report_checks"

    const val Live = "report_live"

    const val Chart = "report_chart"

    const val Session = "report_session"

    const val Route = "report_route"

    const val Events = "report_events"
    const val EventsEmpty = "report_events_empty"
    const val Details = "report_details"
    const val Help = "report_help"
    const val NotConnected = "report_not_connected"
    const val GoToConnect = "report_go_to_connect"

    /**
     * The tag is the enum constant's name lowercased, so a constant named Foo yields
     * "report_check_foo". Renaming a CheckKind constant changes its tag and breaks any test
     * holding the old literal.
     */
    fun check(kind: CheckKind): String = "report_check_${kind.name.lowercase()}"
    fun verdict(kind: CheckKind): String = "report_verdict_${kind.name.lowercase()}"
}
