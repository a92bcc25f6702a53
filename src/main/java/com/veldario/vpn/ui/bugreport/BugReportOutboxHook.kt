package com.veldario.vpn.ui.bugreport

import com.veldario.vpn.core.bugreport.BugReportOutbox

/**
 * Holds an optional replacement outbox, assigned explicitly; null when none is set.
 */
object BugReportOutboxHook {
    /**
     * Volatile so an assignment on one thread is seen by readers on others.
     */
    @Volatile
    var override: BugReportOutbox? = null
}
