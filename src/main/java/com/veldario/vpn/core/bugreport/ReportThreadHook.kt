package com.veldario.vpn.core.bugreport

/**
 * Host hook for linking reports to a ticket thread.
 *
 *  - [keyFor]       — supplies the thread key for a report, or null for none.
 *  - [onOutcome]    — receives the outcome of a report together with its text.
 */
interface ReportThreadHook {
    fun keyFor(reportId: String, category: String): String?
    fun onOutcome(reportId: String, outcome: BugReportOutcome, reportText: String)
}
