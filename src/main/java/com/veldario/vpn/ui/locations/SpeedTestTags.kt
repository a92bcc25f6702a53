/*
 * Holds fixed test-tag strings for the speed-test sheet's controls and states, and builds one tag
 * per country row.
 */
package com.veldario.vpn.ui.locations

/** UI-test tags for the speed-test sheet. */
object SpeedTestTags {
    const val PingTest = "speed_test_ping"
    const val SpeedTest = "speed_test_speed"
    const val Cancel = "speed_test_cancel"
    const val Fastest = "speed_test_fastest"
    const val Blocked = "speed_test_blocked"
    const val Disconnect = "speed_test_disconnect"
    const val Metered = "speed_test_metered"
    const val Progress = "speed_test_progress"
    /** The results list. */
    const val Results = "speed_test_results"

    /**
     * A blank code becomes "other" and every code is lowercased, the same way SpeedTestCountry.key
     * is built, so "DE" gives "speed_test_row_de".
     */
    fun row(countryCode: String): String = "speed_test_row_${countryCode.ifBlank { "other" }.lowercase()}"
}
