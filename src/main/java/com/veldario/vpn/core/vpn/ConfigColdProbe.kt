/*
 * Measures a proxy config's quality from outside the running tunnel: route-check latency through
 * native delay calls, raw TCP/TLS reachability and connect time to an edge host, and
 * download/upload throughput through a temporary in-process core exposed as an authenticated
 * loopback SOCKS proxy. Each measure method first checks isVpnActive and returns an empty result
 * (null, false or ThroughputSample.EMPTY) while a tunnel phase is in progress or the engine
 * reports running. Throughput runs share a companion semaphore, so at most one probe core exists
 * per process, and core environment setup is serialized by a shared lock. Latency probes share
 * RouteCheckProbe's in-flight counter, so a new probe first waits while many earlier native calls
 * are still running.
 */
package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.config.ConfigProbe
import com.veldario.vpn.core.config.ThroughputSample
import com.veldario.vpn.platform.Context
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.Semaphore
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import lanledor.CoreCallbackHandler
import lanledor.Lanledor

/**
 * Constructor parameters default to the companion constants. Passing a latencyUrl other than the
 * default replaces the two-URL PROBE_URLS list with that single URL. When engine is null, only the
 * status store decides whether the tunnel counts as active.
 */
class ConfigColdProbe(
    private val appContext: Context,
    private val engine: VpnEngine? = null,
    private val latencyUrl: String = DEFAULT_LATENCY_URL,
    private val downloadUrl: String = DEFAULT_DOWNLOAD_URL,
    private val uploadUrl: String = DEFAULT_UPLOAD_URL,
    private val uploadBytes: Int = DEFAULT_UPLOAD_BYTES,
    private val sustainedProbeEnabled: Boolean = SUSTAINED_PROBE_ENABLED,
    private val sustainedDownloadUrl: String = DEFAULT_SUSTAINED_DOWNLOAD_URL,
    private val sustainedWallMs: Long = SUSTAINED_WALL_MS,
    private val sustainedWindowMs: Long = SUSTAINED_WINDOW_MS,
) : ConfigProbe {

    /**
     * A probe spawns an in-process lanledor instance. Refuse to probe whenever the tunnel
     * is running or a connect/disconnect is in-flight.
     */
    override fun isVpnActive(): Boolean {
        val phase = VeldarioVpnStatusStore.snapshot().phase
        val tunnelInProgress = phase == VpnConnectionPhase.Connecting ||
            phase == VpnConnectionPhase.Reconnecting ||
            phase == VpnConnectionPhase.Disconnecting ||
            phase == VpnConnectionPhase.Connected
        // Any phase other than these four falls through to the engine check, where a null engine
        // or a throwing isRunning() counts as not running.
        if (tunnelInProgress) return true
        // Also consult the engine directly.
        return runCatching { engine?.isRunning() == true }.getOrDefault(false)
    }

    /**
     * Runs on the IO dispatcher because both the lingering wait and the native delay call block
     * the thread. The result is null when the tunnel is active, when no Passed outcome comes back,
     * or when the delay is 0 or less.
     */
    override suspend fun measureLatency(configJson: String): Long? = withContext(Dispatchers.IO) {
        if (isVpnActive()) return@withContext null
        // The returned Result is discarded, so a failed environment setup does not stop the
        // latency probe here.
        ensureCoreEnv()
        // Probe the route-check form of the config; fall back to the raw config if it can't be built.
        val realConfig = runCatching { XrayConfig.forRouteCheck(configJson) }.getOrDefault(configJson)
        // Can block for up to LINGER_WAIT_CAP_MS before any new native call starts.
        awaitLingeringNativeCalls()
        // Example: with the default URL both PROBE_URLS entries are tried. With a custom
        // latencyUrl only that URL is tried, with no second host.
        val urls = if (latencyUrl == DEFAULT_LATENCY_URL) PROBE_URLS else listOf(latencyUrl)
        // xdrive configs get a longer wait and a longer stagger.
        val isXdrive = XdriveTransport.isXdriveConfig(configJson)
        // Non-xdrive configs wait LATENCY_WAIT_MS (8 s) and stagger the second host by
        // SECOND_HOST_AFTER_MS (2.5 s). Xdrive configs use XdriveTransport.PROBE_TIMEOUT_MS and a
        // 10 s stagger.
        val probeWaitMs = if (isXdrive) XdriveTransport.PROBE_TIMEOUT_MS else LATENCY_WAIT_MS
        val probeStaggerMs = if (isXdrive) 10_000L else SECOND_HOST_AFTER_MS
        // The counter is decremented in finally, so each native call leaves it balanced however
        // the call ends. A throwing native call maps to -1, which the takeIf below turns into
        // null.
        val outcome = RouteCheckProbe.firstPass(urls, probeStaggerMs, probeWaitMs) { u ->
            // Counted so later probes can wait for lingering native calls.
            RouteCheckProbe.nativeCallsInFlight.incrementAndGet()
            try {
                runCatching { Lanledor.measureOutboundDelay(realConfig, u) }.getOrDefault(-1L)
            } finally {
                RouteCheckProbe.nativeCallsInFlight.decrementAndGet()
            }
        }
        (outcome as? RouteCheckOutcome.Passed)?.delayMs?.takeIf { it > 0 }
    }

    /**
     * Waits, polling, while too many native delay calls are still in flight, up to a fixed
     * total wait.
     */
    private fun awaitLingeringNativeCalls() {
        // Polls every LINGER_POLL_MS while 24 or more native calls are in flight. After at most
        // 300 polls (30 s) it proceeds even if the count is still high.
        var waited = 0L
        while (RouteCheckProbe.nativeCallsInFlight.get() >= MAX_LINGERING_NATIVE_CALLS &&
            waited < LINGER_WAIT_CAP_MS
        ) {
            Thread.sleep(LINGER_POLL_MS)
            waited += LINGER_POLL_MS
        }
    }

    /**
     * Proxyless TCP connect to the original host:port (plus a best-effort TLS handshake for
     * 443), run outside the tunnel.
     */
    override suspend fun measureReachability(host: String, port: Int): Boolean = withContext(Dispatchers.IO) {
        if (isVpnActive()) return@withContext false
        val target = host.trim()
        // A blank host or a port outside 1..65535 is rejected before any socket work.
        if (target.isBlank() || port !in 1..65535) return@withContext false
        val socket = Socket()
        try {
            // An unresolvable host, a refused connection or a connect taking longer than 4 s
            // throws and yields false.
            socket.connect(InetSocketAddress(target, port), REACHABILITY_TIMEOUT_MS)
            // The TLS handshake on port 443 runs inside runCatching, so a handshake failure still
            // leaves the result true. Only the TCP connect decides reachability.
            if (port == HTTPS_PORT) {
                runCatching {
                    val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                    val ssl = factory.createSocket(socket, target, port, false) as SSLSocket
                    ssl.soTimeout = REACHABILITY_TIMEOUT_MS
                    ssl.startHandshake()
                }
            }
            true
        } catch (_: Exception) {
            false
        } finally {
            runCatching { socket.close() }
        }
    }

    /**
     * Smallest of a few raw TCP (+TLS) connects to the edge. Skipped while the tunnel is up.
     */
    override suspend fun measureEdgeConnectMs(host: String, port: Int): Long? = withContext(Dispatchers.IO) {
        if (isVpnActive()) return@withContext null
        val target = host.trim()
        if (target.isBlank() || port !in 1..65535) return@withContext null
        var best: Long? = null
        // Takes up to EDGE_PING_SAMPLES connects and keeps the smallest. Example: samples 120,
        // null, 95 give 95, while a failed first sample returns null at once. If the tunnel
        // becomes active between samples, the best value so far is returned.
        repeat(EDGE_PING_SAMPLES) { index ->
            if (isVpnActive()) return@withContext best
            val ms = singleEdgeConnectMs(target, port)
            if (ms != null) {
                best = best?.let { minOf(it, ms) } ?: ms
            } else if (index == 0) return@withContext null // first sample failed -> the edge is unreachable
        }
        best
    }

    private fun singleEdgeConnectMs(host: String, port: Int): Long? {
        val socket = Socket()
        return try {
            // Elapsed time covers the TCP connect plus, on port 443, the handshake attempt,
            // whether or not the handshake succeeds. Nanoseconds are divided by 1,000,000 to give
            // milliseconds.
            val start = System.nanoTime()
            socket.connect(InetSocketAddress(host, port), REACHABILITY_TIMEOUT_MS)
            if (port == HTTPS_PORT) {
                runCatching {
                    val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                    val ssl = factory.createSocket(socket, host, port, false) as SSLSocket
                    ssl.soTimeout = REACHABILITY_TIMEOUT_MS
                    ssl.startHandshake()
                }
            }
            ((System.nanoTime() - start) / 1_000_000L).coerceAtLeast(0L)
        } catch (_: Exception) {
            null
        } finally {
            runCatching { socket.close() }
        }
    }

    override suspend fun measureThroughput(configJson: String): ThroughputSample = withContext(Dispatchers.IO) {
        if (isVpnActive()) return@withContext ThroughputSample.EMPTY
        // Skip instead of queueing: one probe core at a time.
        if (!coreSemaphore.tryAcquire()) return@withContext ThroughputSample.EMPTY
        try {
            ensureCoreEnv()
            // freeLoopbackPort closes its socket before returning, so the core can bind the same
            // port. Credentials are registered only after a port is found.
            val port = freeLoopbackPort() ?: return@withContext ThroughputSample.EMPTY
            val credentials = LoopbackProxyAuth.register(port)
            // Before the inner try is entered, each early return has to unregister the port
            // itself, because the cleanup in the inner finally does not yet apply.
            val socksConfig = runCatching { toSocksConfig(configJson, port, credentials) }
                .getOrElse { LoopbackProxyAuth.unregister(port); return@withContext ThroughputSample.EMPTY }

            val controller = runCatching { Lanledor.newCoreController(NoopCoreCallback) }
                .getOrElse { LoopbackProxyAuth.unregister(port); return@withContext ThroughputSample.EMPTY }
            try {
                // If startLoop throws, or the controller is not running afterward, the result is
                // EMPTY. The finally block still stops and closes the controller and unregisters
                // the port.
                runCatching { controller.startLoop(socksConfig, TUNNEL_LESS_FD) }
                    .getOrElse { return@withContext ThroughputSample.EMPTY }
                if (!controller.isRunning) return@withContext ThroughputSample.EMPTY

                val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress(LOOPBACK, port))
                // Download is capped at WALL_CAP_MS. On timeout both download fields are null,
                // while upload is still attempted.
                val down = withTimeoutOrNull(WALL_CAP_MS) {
                    if (sustainedProbeEnabled) measureSustainedDownload(proxy)
                    else DownloadResult(avgKbps = measureDownloadKbps(proxy), minSustainedKbps = null)
                } ?: DownloadResult(avgKbps = null, minSustainedKbps = null)
                // Upload only while the tunnel is still down.
                val upKbps = if (!isVpnActive()) {
                    // Upload has its own 20 s cap, so a full run can take roughly 40 s after core
                    // startup.
                    withTimeoutOrNull(WALL_CAP_MS) { measureUploadKbps(proxy) }
                } else {
                    null
                }
                // Fields are passed as download average, upload, then slowest sustained download
                // window.
                ThroughputSample(down.avgKbps, upKbps, down.minSustainedKbps)
            } finally {
                runCatching { controller.stopLoop() }
                runCatching { controller.close() }
                LoopbackProxyAuth.unregister(port)
            }
        } finally {
            coreSemaphore.release()
        }
    }

    private fun measureDownloadKbps(proxy: Proxy): Long? {
        val conn = URL(downloadUrl).openConnection(proxy) as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        // The timer starts before the lazy connection is opened, so the rate includes connect and
        // request time. Example: 262144 bytes in 1 s gives 262144*8/1000 ≈ 2097 kbps.
        return try {
            val start = System.nanoTime()
            var total = 0L
            conn.inputStream.use { input ->
                val buf = ByteArray(READ_BUFFER)
                while (true) {
                    val read = input.read(buf)
                    if (read < 0) break
                    total += read
                }
            }
            kbps(total, System.nanoTime() - start)
        } catch (_: Exception) {
            // Any exception, including a connect or read timeout, turns the whole measurement into
            // null rather than a partial rate.
            null
        } finally {
            conn.disconnect()
        }
    }

    /** Average and slowest completed short-window rates from a timed download; null where not measured. */
    private data class DownloadResult(val avgKbps: Long?, val minSustainedKbps: Long?)

    /**
     * Reads the download for a fixed wall window and tracks the slowest completed
     * [sustainedWindowMs] window; the first window is not counted.
     */
    private fun measureSustainedDownload(proxy: Proxy): DownloadResult {
        val conn = URL(sustainedDownloadUrl).openConnection(proxy) as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        return try {
            val start = System.nanoTime()
            // With the defaults, the deadline is 3000 ms after start and windows are 500 ms long,
            // giving at most about five counted windows after the uncounted first one.
            val deadline = start + sustainedWallMs * 1_000_000L
            val windowNanos = sustainedWindowMs * 1_000_000L
            var total = 0L
            var windowBytes = 0L
            var windowStart = start
            var minSustained: Long? = null
            conn.inputStream.use { input ->
                val buf = ByteArray(READ_BUFFER)
                while (true) {
                    val read = input.read(buf)
                    if (read < 0) break
                    total += read
                    windowBytes += read
                    val now = System.nanoTime()
                    // A window closes only on the first read at or past windowNanos, so a counted
                    // window can be longer than 500 ms. The rate uses that actual length.
                    if (now - windowStart >= windowNanos) {
                        // The first window starts before the connection opens and so includes
                        // setup time. It resets the counters but is not counted.
                        if (windowStart != start) {
                            val windowKbps = kbps(windowBytes, now - windowStart)
                            if (windowKbps != null) {
                                minSustained = minSustained?.let { minOf(it, windowKbps) } ?: windowKbps
                            }
                        }
                        windowBytes = 0L
                        windowStart = now
                    }
                    // The deadline is checked only after a read returns, so a stalled read is
                    // bounded by READ_TIMEOUT_MS instead of the wall window.
                    if (now >= deadline) break
                }
            }
            // If the body ends before a second window closes, minSustained stays null and the
            // average is used for both fields.
            val avgKbps = kbps(total, System.nanoTime() - start)
            // No completed window: fall back to the average.
            DownloadResult(avgKbps = avgKbps, minSustainedKbps = minSustained ?: avgKbps)
        } catch (_: Exception) {
            DownloadResult(avgKbps = null, minSustainedKbps = null)
        } finally {
            conn.disconnect()
        }
    }

    private fun measureUploadKbps(proxy: Proxy): Long? {
        // The payload is a zero-filled array of uploadBytes. A size of 0 makes kbps return null.
        val payload = ByteArray(uploadBytes)
        val conn = URL(uploadUrl).openConnection(proxy) as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.doOutput = true
        conn.setFixedLengthStreamingMode(payload.size)
        return try {
            // Timing covers writing the body and waiting for the response code. A non-2xx status
            // gives null. Example: 262144 bytes in 2 s gives about 1048 kbps.
            val start = System.nanoTime()
            conn.outputStream.use { it.write(payload) }
            val ok = conn.responseCode in 200..299
            if (ok) kbps(payload.size.toLong(), System.nanoTime() - start) else null
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns decimal kilobits per second. Example: 100 bytes over 1 s gives 0.8, which truncates
     * to 0 and becomes null, as do non-positive inputs.
     */
    private fun kbps(bytes: Long, elapsedNanos: Long): Long? {
        if (bytes <= 0 || elapsedNanos <= 0) return null
        val seconds = elapsedNanos / 1_000_000_000.0
        if (seconds <= 0.0) return null
        val value = (bytes * 8 / 1_000.0) / seconds
        return value.toLong().takeIf { it > 0 }
    }

    /**
     * Rewrite the full Xray config so its traffic enters through an authenticated loopback
     * SOCKS inbound on [port]; the original inbounds are dropped.
     */
    private fun toSocksConfig(fullConfig: String, port: Int, credentials: LoopbackProxyAuth.Credentials): String {
        // Throws if the text is not a JSON object. The caller's runCatching turns that into an
        // EMPTY sample.
        val root = Json.parseToJsonElement(fullConfig).jsonObject
        return buildJsonObject {
            // Every top-level key except inbounds is copied unchanged. The new inbounds array,
            // added last, holds only the probe's SOCKS inbound.
            for ((key, value) in root) {
                if (key == "inbounds") continue
                put(key, value)
            }
            put(
                "inbounds",
                buildJsonArray {
                    add(
                        buildJsonObject {
                            put("tag", "socks-probe")
                            put("protocol", "socks")
                            put("listen", LOOPBACK)
                            put("port", port)
                            put(
                                "settings",
                                buildJsonObject {
                                    // Only the registered credentials can open this loopback proxy.
                                    put("auth", "password")
                                    put(
                                        "accounts",
                                        buildJsonArray {
                                            add(
                                                buildJsonObject {
                                                    put("user", credentials.user)
                                                    put("pass", credentials.pass)
                                                },
                                            )
                                        },
                                    )
                                    // UDP relay is turned off, so only the TCP requests made by
                                    // the HTTP probes pass through this inbound.
                                    put("udp", false)
                                },
                            )
                        },
                    )
                },
            )
        }.toString()
    }

    /**
     * Port 0 asks the OS for any free port on the loopback address. The socket is closed before
     * the port is returned, and any failure gives null.
     */
    private fun freeLoopbackPort(): Int? = runCatching {
        ServerSocket(0, 1, InetAddress.getByName(LOOPBACK)).use { it.localPort }
    }.getOrNull()

    /**
     * The lock lives in the companion, so setup is serialized across every ConfigColdProbe
     * instance. Failures are returned as a Result rather than thrown.
     */
    private fun ensureCoreEnv(): Result<Unit> =
        synchronized(coreEnvLock) {
            runCatching { XrayCoreEnv.ensure(appContext) }
        }

    /**
     * Returns 0 from every callback and ignores status messages emitted by the probe core.
     */
    private object NoopCoreCallback : CoreCallbackHandler {
        override fun startup(): Long = 0
        override fun shutdown(): Long = 0
        override fun onEmitStatus(status: Long, message: String?): Long = 0
    }

    companion object {
        const val DEFAULT_LATENCY_URL = "https://www.gstatic.com/generate_204"
        const val DEFAULT_DOWNLOAD_URL = "https://speed.cloudflare.com/__down?bytes=262144"
        // Sustained download source.
        const val DEFAULT_SUSTAINED_DOWNLOAD_URL = "https://speed.cloudflare.com/__down?bytes=1572864" // 1.5 MiB
        const val DEFAULT_UPLOAD_URL = "https://speed.cloudflare.com/__up"
        /**
         * 256 * 1024 = 262144 bytes per upload by default.
         */
        const val DEFAULT_UPLOAD_BYTES = 256 * 1024
        const val SUSTAINED_PROBE_ENABLED = true
        /**
         * Together with SUSTAINED_WINDOW_MS, this sets how many windows can be counted before the
         * read loop stops.
         */
        const val SUSTAINED_WALL_MS = 3000L
        const val SUSTAINED_WINDOW_MS = 500L

        private val PROBE_URLS = listOf(
            "https://www.gstatic.com/generate_204",
            "https://cp.cloudflare.com/generate_204",
        )
        private const val SECOND_HOST_AFTER_MS = 2_500L
        private const val LATENCY_WAIT_MS = 8_000L
        /**
         * The number of in-flight native delay calls at or above which a new latency probe waits.
         */
        private const val MAX_LINGERING_NATIVE_CALLS = 24
        private const val LINGER_POLL_MS = 100L
        /**
         * 30000 / 100 gives at most 300 polls in awaitLingeringNativeCalls.
         */
        private const val LINGER_WAIT_CAP_MS = 30_000L
        private const val LOOPBACK = "127.0.0.1"
        private const val HTTPS_PORT = 443
        private const val REACHABILITY_TIMEOUT_MS = 4_000
        private const val EDGE_PING_SAMPLES = 3
        private const val TUNNEL_LESS_FD = 0
        private const val CONNECT_TIMEOUT_MS = 7_000
        private const val READ_TIMEOUT_MS = 15_000
        /**
         * Applied separately to the download phase and the upload phase.
         */
        private const val WALL_CAP_MS = 20_000L
        private const val READ_BUFFER = 16 * 1024

        /** At most one probe core at a time (see [measureThroughput]). */
        private val coreSemaphore = Semaphore(1)

        /** Serializes XrayCoreEnv.ensure() across probes. */
        private val coreEnvLock = Any()
    }
}
