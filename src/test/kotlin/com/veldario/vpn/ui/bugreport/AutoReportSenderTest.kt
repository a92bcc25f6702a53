/*
 * Checks the throttling in AutoReportSender.claim using an injected clock. The outbox throws when
 * called, so the test also shows claim itself never sends.
 */
package com.veldario.vpn.ui.bugreport

import com.veldario.vpn.platform.Context
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AutoReportSenderTest {

    @Test
    fun `automatic reports are throttled per signature and capped per UTC day`() {
        // Three days plus one second in milliseconds, so the clock sits just inside the fourth UTC
        // day since the epoch.
        var now = 3 * 86_400_000L + 1_000
        val sender = AutoReportSender(
            Context(Files.createTempDirectory("auto-report").toFile()),
            outbox = { error("claim does not send") },
            clock = { now },
        )
        assertTrue(sender.claim("crash:abc"))
        assertFalse(sender.claim("crash:abc"))
        // Exactly one PER_SIGNATURE_MS later, the same signature is accepted again.
        now += AutoReportSender.PER_SIGNATURE_MS
        assertTrue(sender.claim("crash:abc"))
        // Two claims have succeeded so far, so PER_DAY - 2 more reach the daily cap and the next
        // claim is refused.
        repeat(AutoReportSender.PER_DAY - 2) { assertTrue(sender.claim("crash:$it")) }
        assertFalse(sender.claim("crash:other"))
        // A new UTC day starts the count again.
        now = 4 * 86_400_000L
        assertTrue(sender.claim("crash:other"))
    }
}
