package com.veldario.vpn.core.bugreport

import com.veldario.vpn.core.supportinbox.ReplyKeys
import com.veldario.vpn.core.telemetry.TelemetryGate
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import stubs.backend.BackendStandIn
import stubs.backend.REPORTS_PER_WINDOW
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class BugReportTransportTest {
    private val servers = mutableListOf<AutoCloseable>()

    @AfterTest
    fun stop() {
        servers.forEach { it.close() }
        System.clearProperty(TelemetryGate.PROPERTY)
    }

    /**
     * With the default port 0, the tests read the port actually in use back from server.port.
     */
    private fun start(port: Int = 0) = BackendStandIn.Server(port, false).also { servers += it }

    private fun endpoint(port: Int) = "http://127.0.0.1:$port/api/v0/apps/wedbaz/support-report"

    private fun report(installId: String = "install-1", screenshot: String? = null) = BugReportBody(
        reportId = UUID.randomUUID().toString(),
        category = BugCategory.CantConnect.wire,
        message = "cannot connect",
        includeLogs = false,
        screenshotJpegB64 = screenshot,
        app = BugReportApp(brand = "wedbaz", appVersion = "3.0.2", versionCode = 690, installId = installId,
            osVersion = "10", deviceModel = "pc", locale = "en"),
        state = BugReportState("disconnected"),
        replyKey = ReplyKeys.newKey(),
    )

    @Test
    fun uploadReturnsTicketRefAndThread() = runTest {
        val server = start()
        val outcome = assertIs<BugReportOutcome.Delivered>(BugReportTransport(endpoint(server.port)).deliver(report()))
        assertTrue(outcome.ticketRef!!.startsWith("R-"))
        assertTrue(server.state.threads.containsKey(outcome.threadId))
    }

    @Test
    fun rejectedBearerIsRetriedAnonymously() = runTest {
        val server = start()
        // A 43-character token of x is sent as the bearer; the test passes only if delivery still
        // ends as Delivered.
        val transport = BugReportTransport(endpoint(server.port), tokenProvider = { "x".repeat(43) })
        assertIs<BugReportOutcome.Delivered>(transport.deliver(report()))
    }

    @Test
    fun tooLargeBodyIsShrunkByDroppingTheScreenshot() = runTest {
        val server = start()
        // A 2 500 000-character screenshot string makes the body large; the only assertion is that
        // delivery still succeeds.
        val shot = "A".repeat(2_500_000)
        assertIs<BugReportOutcome.Delivered>(BugReportTransport(endpoint(server.port)).deliver(report(screenshot = shot)))
    }

    @Test
    fun rateLimitHonoursRetryAfter() = runTest {
        val server = start()
        val transport = BugReportTransport(endpoint(server.port))
        repeat(REPORTS_PER_WINDOW) { assertIs<BugReportOutcome.Delivered>(transport.deliver(report())) }
        val retry = assertIs<BugReportOutcome.Retry>(transport.deliver(report()))
        assertTrue(retry.rateLimited)
        assertEquals(600_000L, retry.afterMillis)
    }

    @Test
    fun telemetryGateKeepsReportsOffNonLocalHosts() = runTest {
        System.setProperty(TelemetryGate.PROPERTY, "off")
        val outcome = BugReportTransport("https://app.vendor.example/api/v0/apps/wedbaz/support-report").deliver(report())
        // The expected value is Retry with its defaults: no rate-limit flag for a host that is not
        // local once the gate is off.
        assertEquals(BugReportOutcome.Retry(), outcome)
    }

    @Test
    fun queuedReportIsDeliveredLater() = runTest {
        // Opening and closing a ServerSocket yields a free port with nothing listening on it, so
        // submit cannot reach a server and queues the report.
        val port = ServerSocket(0).use { it.localPort }
        val file = File(Files.createTempDirectory("outbox").toFile(), "outbox.json")
        val outbox = BugReportOutbox(file, BugReportTransport(endpoint(port)))
        val body = report()
        assertIs<SubmitResult.Queued>(outbox.submit(body))
        assertTrue(outbox.hasPending())
        // The server starts on that same port only after the report is queued.
        start(port)
        // The collector is launched and run up to its suspension point before drain, so it is
        // already waiting when the late delivery is emitted.
        val late = async { outbox.lateDeliveries.first() }
        runCurrent()
        // Forced draining must report exactly one delivery, and the outbox must be empty
        // afterwards.
        assertEquals(1, outbox.drain(force = true))
        assertEquals(body.reportId, late.await().id)
        assertNotNull(late.await().ticketRef)
        assertTrue(!outbox.hasPending())
    }
}
