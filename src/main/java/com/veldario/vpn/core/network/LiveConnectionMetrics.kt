/*
 * Builds byte-counter snapshots and times TCP connects. The snapshot prefers per-app counters over
 * device totals. The latency check runs on the IO dispatcher and returns null on bad input or
 * failure.
 */
package com.veldario.vpn.core.network

import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import lanledor.Lanledor

fun androidNetworkByteSnapshot(
    nowMillis: Long,
    uidRxBytes: Long,
    uidTxBytes: Long,
    totalRxBytes: Long,
    totalTxBytes: Long,
): NetworkByteSnapshot =
    if (uidRxBytes >= 0L && uidTxBytes >= 0L) {
        // If either app counter is negative (for example rx 0, tx -1), the device totals are used
        // instead.
        NetworkByteSnapshot(nowMillis, uidRxBytes, uidTxBytes, NetworkByteSource.AppUid)
    } else {
        NetworkByteSnapshot(nowMillis, totalRxBytes, totalTxBytes, NetworkByteSource.DeviceTotal)
    }

suspend fun tcpConnectLatencyMillis(host: String, port: Int, timeoutMillis: Int): Long? {
    val normalizedHost = host.trim()
    // Returns null without any network attempt.
    if (normalizedHost.isBlank() || port !in 1..65_535) return null
    return withContext(Dispatchers.IO) {
        // Prefer the engine's probe; fall back to a plain socket connect only if the probe call itself failed.
        val viaEngine = runCatching {
            Lanledor.probeTcp(normalizedHost, port, timeoutMillis.toLong())
        }.getOrNull()
        if (viaEngine != null) {
            // A probe that ran but failed yields null, without trying the socket.
            return@withContext if (viaEngine.ok && viaEngine.connectMs >= 0L) viaEngine.connectMs else null
        }
        runCatching {
            // Nanoseconds divide into milliseconds, so 12,400,000 ns gives 12 ms; exceptions or
            // timeouts yield null.
            val started = System.nanoTime()
            Socket().use { socket ->
                socket.connect(InetSocketAddress(normalizedHost, port), timeoutMillis)
            }
            ((System.nanoTime() - started) / 1_000_000L).coerceAtLeast(0L)
        }.getOrNull()
    }
}
