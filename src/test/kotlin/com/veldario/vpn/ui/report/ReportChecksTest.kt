/*
 * Checks the four verdicts of the connection report, which is built from a connection status, an
 * optional verified exit, live stats, the smart-routing flag and the site-rules mode. It also
 * checks two of the rendered details. The helpers give a German exit, live stats with a chosen
 * ping, and the list of verdicts in check order.
 */
package com.veldario.vpn.ui.report

import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.connection.ConnectionStatus
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.model.ExitProof
import com.veldario.vpn.ui.model.LiveStats
import kotlin.test.Test
import kotlin.test.assertEquals

class ReportChecksTest {
    private val exit = ExitProof("DE", Copy("آلمان", "Germany"), "185.*.*.12", 2_000)
    /**
     * Only the ping varies; the traffic and other counters are fixed.
     */
    private fun live(ping: Long?) = LiveStats(1_000_000, 50_000, ping, 1_000, 5_000_000, 700_000)
    private fun verdicts(state: ConnectionReportUiState) = state.checks.map { it.verdict }

    @Test
    fun `a connected session with a verified exit passes every check`() {
        val state = ConnectionReportUiState(
            ConnectionStatus(ConnectionState.Connected, connectedAtMillis = 1_000),
            exit = exit,
            live = live(42),
        )
        assertEquals(List(4) { CheckVerdict.Pass }, verdicts(state))
        // Check 1's English detail names the exit country.
        assertEquals("You leave via Germany.", state.checks[1].detail.resolve(AppLanguage.En))
        // Check 3's Persian detail writes 42 in Persian digits and joins the unit with U+200C, a
        // zero-width non-joiner.
        assertEquals("خوب، پینگ ۴۲ میلی\u200cثانیه", state.checks[3].detail.resolve(AppLanguage.Fa))
    }

    @Test
    fun `recovering, slow and routed-off states warn where they should`() {
        val reconnecting = ConnectionReportUiState(ConnectionStatus(ConnectionState.Reconnecting), exit = exit, live = live(null))
        // While reconnecting, check 0 warns and check 2 passes. Checks 1 and 3 stay Pending even
        // though an exit is set, and there is no ping.
        assertEquals(
            listOf(CheckVerdict.Warn, CheckVerdict.Pending, CheckVerdict.Pass, CheckVerdict.Pending),
            verdicts(reconnecting),
        )
        // Connected with no exit and smart routing off, check 1 is Pending and check 2 warns; a
        // 600 ms ping makes check 3 warn.
        val slow = ConnectionReportUiState(ConnectionStatus(ConnectionState.Connected), live = live(600), iranSmartRouting = false)
        assertEquals(
            listOf(CheckVerdict.Pass, CheckVerdict.Pending, CheckVerdict.Warn, CheckVerdict.Warn),
            verdicts(slow),
        )
        // Idle with OnlyListed site rules turns all four checks Off; a Failed state fails check 0.
        val off = ConnectionReportUiState(ConnectionStatus.Idle, siteRulesMode = SiteRulesMode.OnlyListed)
        assertEquals(List(4) { CheckVerdict.Off }, verdicts(off))
        assertEquals(CheckVerdict.Fail, verdicts(ConnectionReportUiState(ConnectionStatus(ConnectionState.Failed)))[0])
    }
}
