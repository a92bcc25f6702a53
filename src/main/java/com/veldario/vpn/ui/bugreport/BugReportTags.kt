/*
 * Collects the constant identifier strings for the bug-report screen's elements and for the
 * screens that open it, and derives one identifier per bug category from its wire value.
 */
package com.veldario.vpn.ui.bugreport

import com.veldario.vpn.core.bugreport.BugCategory

object BugReportTags {
    const val Screen = "screen_report_bug"
    const val Message = "bug_message"
    const val OpenThread = "bug_report_open_thread"
    const val Scrubbed = "bug_message_scrubbed"
    const val Attach = "bug_attach"
    const val Context = "bug_context"
    const val CaptureWindow = "bug_capture_window"
    const val PickImage = "bug_pick_image"
    const val Screenshot = "bug_screenshot"
    const val RemoveScreenshot = "bug_remove_screenshot"
    const val Send = "bug_send"
    const val SignedOut = "bug_signed_out"
    const val Failed = "bug_failed"
    const val Sent = "bug_sent"
    const val Ref = "bug_ref"
    const val OpenBot = "bug_open_bot"
    const val CopyRef = "bug_copy_ref"
    const val Another = "bug_another"
    const val Queued = "bug_queued"

    /** Entry points. */
    const val SettingsEntry = "settings_report_problem"
    const val AboutEntry = "about_report_problem"
    const val ConnectEntry = "connect_report_problem"
    const val HelpEntry = "help_report_problem"

    /** Connectivity state indicator. */
    const val NetStatus = "bug_report_net_status"

    /**
     * Each tag is built from the category's wire value, so tags stay distinct only while wire
     * values do; for example, a wire value of "x" gives "bug_category_x".
     */
    fun category(category: BugCategory) = "bug_category_${category.wire}"
}
