/*
 * Runs connect and disconnect through VpnGateway into a started DesktopVpnService whose
 * EngineClient is wired to StandInEngine. In setUp, order matters: a local socket gives profiles a
 * reachable port, and EngineRuntime.install puts the client in place before the service exists.
 * The status store is then reset and collected on a background thread into phases, the service is
 * started, and only then is it made the gateway's supervisor. Tests see progress only by polling
 * VeldarioVpnStatusStore snapshots and the engine's recorded cores and kill-switch calls.
 */
package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.data.DataStoreLocalAppPreferences
import com.veldario.vpn.core.engine.EngineClient
import com.veldario.vpn.core.engine.EngineRuntime
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.model.VpnProtocol
import com.veldario.vpn.core.model.VpnRoute
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.platform.Context
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import stubs.engine.EngineStandIn
import stubs.engine.StandInEngine

/** Connects through VpnGateway and DesktopVpnService to the engine stand-in over an in-memory connection. */
class DesktopVpnServiceTest {

    /**
     * The asserts below read this engine's core list, killSwitchHold flag and killSwitchCalls
     * history.
     */
    private val engine = StandInEngine()
    /**
     * Port 0 lets the system choose a free port, and localPort is written into each profile's
     * route and rawConfig.
     */
    private val server = ServerSocket(0)
    private val context = Context(Files.createTempDirectory("vpn-test").toFile())
    private val preferences = DataStoreLocalAppPreferences(context)
    /**
     * The collector thread appends to this list while the test thread reads it in asserts and
     * failure messages, which is why it is a CopyOnWriteArrayList.
     */
    private val phases = CopyOnWriteArrayList<VpnConnectionPhase>()
    private lateinit var service: DesktopVpnService

    @BeforeTest
    fun setUp() {
        // Accepts and closes each incoming connection. Once tearDown closes the socket, accept
        // throws and runCatching swallows it, and then isClosed ends the loop.
        thread(isDaemon = true) { while (!server.isClosed) runCatching { server.accept().close() } }
        EngineRuntime.install(EngineClient(EngineStandIn.connector(engine)))
        // The status store is shared across tests, so it is reset to disconnected before this
        // test's collector starts recording phases.
        VeldarioVpnStatusStore.disconnected()
        // collect never returns, so it runs on a daemon thread that does not hold the JVM open.
        thread(isDaemon = true) {
            runBlocking { VeldarioVpnStatusStore.snapshots.collect { phases += it.phase } }
        }
        service = DesktopVpnService(context, preferences, MutableStateFlow(true), DesktopVpnDeps.production(context))
        service.start()
        // The supervisor is set after start, so gateway calls reach a service that is already
        // running.
        VpnGateway.setSupervisor(service)
    }

    @AfterTest
    fun tearDown() {
        // The service is shut down before the socket it connects to is closed.
        service.shutdown()
        server.close()
    }

    /**
     * Route and rawConfig both point at the local server's port; profiles differ only in id and
     * user.
     */
    private fun profile(id: String, user: String) = VpnProfile(
        id = id,
        subscriptionId = "sub-1",
        label = "Test $id",
        protocol = VpnProtocol.VlessReality,
        route = VpnRoute("127.0.0.1", server.localPort, "tcp"),
        redactedConfigPreview = "",
        rawConfig = "vless://$user@127.0.0.1:${server.localPort}?security=none&type=tcp#$id",
        iranSmartRouting = false,
    )

    private val good get() = profile("good", "0f4b2d36-6c3e-4d7a-9a58-3b1f2c9e8d41")

    /** Xray takes no user id of this form, so the engine refuses startLoop for it. */
    private val refused get() = profile("refused", "not-a-uuid-and-longer-than-thirty-bytes")

    /**
     * Polls every 50 ms until done returns true. With the default 30_000 ms that is about 600
     * checks, and on timeout check throws an IllegalStateException that lists the phases seen.
     */
    private fun await(what: String, timeoutMs: Long = 30_000L, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "no $what; phases were $phases" }
            Thread.sleep(50)
        }
    }

    private fun awaitPhase(phase: VpnConnectionPhase, timeoutMs: Long = 30_000L) =
        await("$phase", timeoutMs) { VeldarioVpnStatusStore.snapshot().phase == phase }

    @Test
    fun `connect reaches Connected through the engine and disconnect returns to idle`() {
        VpnGateway.connect(listOf(good))
        awaitPhase(VpnConnectionPhase.Connected)
        assertEquals("good", VeldarioVpnStatusStore.snapshot().profileId)
        // At least one engine core must be running in tun mode while Connected.
        assertTrue(engine.cores().any { it.running && it.tun })

        VpnGateway.disconnect()
        awaitPhase(VpnConnectionPhase.Disconnected)
        assertTrue(engine.cores().none { it.running })
    }

    @Test
    fun `a refused start switches to the next candidate with the kill switch held meanwhile`() {
        // The kill switch is saved as enabled before connect, so the service engages it while it
        // moves between candidates.
        runBlocking { preferences.saveVpnKillSwitchEnabled(true) }
        VpnGateway.connect(listOf(refused, good))
        awaitPhase(VpnConnectionPhase.Connected, 60_000L)
        assertEquals("good", VeldarioVpnStatusStore.snapshot().profileId)
        // Reconnecting appears in the recorded history when the refused profile fails and the next
        // candidate is tried.
        assertTrue(VpnConnectionPhase.Reconnecting in phases)
        assertEquals("hold", engine.killSwitchCalls.firstOrNull())
        // Release is awaited rather than asserted at once, because reaching Connected alone does
        // not guarantee it has happened.
        await("kill switch release") { !engine.killSwitchHold }
        assertEquals("release", engine.killSwitchCalls.last())
    }

    @Test
    fun `disconnect while no route starts releases the held kill switch`() {
        runBlocking { preferences.saveVpnKillSwitchEnabled(true) }
        VpnGateway.connect(listOf(refused))
        // With only a refused candidate, the phase reaches Reconnecting, and the hold is confirmed
        // before disconnecting.
        awaitPhase(VpnConnectionPhase.Reconnecting)
        await("kill switch hold") { engine.killSwitchHold }

        VpnGateway.disconnect()
        awaitPhase(VpnConnectionPhase.Disconnected)
        assertEquals("release", engine.killSwitchCalls.last())
        assertFalse(engine.killSwitchHold)
        assertTrue(engine.cores().none { it.running })
    }
}
