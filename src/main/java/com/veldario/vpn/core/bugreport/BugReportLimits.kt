package com.veldario.vpn.core.bugreport

/**
 * Hard client-side bounds for a bug-report bundle.
 */
object BugReportLimits {
    /** Message cap (chars). */
    const val MESSAGE_MAX = 2000
    /** Maximum number of diagnostics in a bundle. */
    const val DIAGNOSTICS_MAX = 100
    /** Per-log tail cap (bytes). */
    const val LOG_TAIL_MAX_BYTES = 65_536
    /** Screenshot cap (bytes). */
    const val SCREENSHOT_MAX_BYTES = 1_500_000
    /** Total body cap (bytes). */
    const val BODY_MAX_BYTES = 3_145_728
}
