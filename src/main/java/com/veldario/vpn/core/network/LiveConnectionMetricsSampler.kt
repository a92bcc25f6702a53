/*
 * Samples live VPN connection metrics: TCP connect latency to the profile's route, download and
 * upload byte rates, and byte totals for the current session. Each sample call builds a session
 * key from profile fields and the connect time, and a changed key clears both stored snapshots.
 * The previous snapshot is used for rate math, and the first supported snapshot of the session is
 * the baseline for session totals. reset clears all state, and restartRate clears only the rate
 * reference.
 */
package com.veldario.vpn.core.network

import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.vpn.UdpTransports

class LiveConnectionMetricsSampler(
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val byteCounter: NetworkByteCounter = AndroidNetworkByteCounter,
    private val tcpProbe: suspend (String, Int, Int) -> Long? = { host, port, timeoutMillis ->
        tcpConnectLatencyMillis(host = host, port = port, timeoutMillis = timeoutMillis)
    },
) {
    // Last stored snapshot; while null, the next sample reports no rates.
    private var previousBytes: NetworkByteSnapshot? = null
    // First supported snapshot of the session, which session byte totals are measured from.
    private var baselineBytes: NetworkByteSnapshot? = null
    private var activeSessionKey: String? = null

    suspend fun sample(
        profile: VpnProfile,
        connectedAtMillis: Long?,
        timeoutMillis: Int = DEFAULT_TCP_PROBE_TIMEOUT_MILLIS,
    ): LiveConnectionMeasurement {
        val sessionKey = metricsSessionKey(profile, connectedAtMillis)
        // A new session invalidates both the rate and the session baseline.
        if (activeSessionKey != sessionKey) {
            previousBytes = null
            baselineBytes = null
            activeSessionKey = sessionKey
        }
        val timestamp = nowMillis()
        // A snapshot with a negative counter counts as unsupported and is dropped, so rates and
        // totals come out null.
        val currentBytes = byteCounter.snapshot(timestamp).takeIf { it.hasSupportedCounters() }
        val previous = previousBytes?.takeIf { it.hasSupportedCounters() }
        // The baseline is set only once per session, on the first supported snapshot.
        if (currentBytes != null && baselineBytes == null) {
            baselineBytes = currentBytes
        }
        val baseline = baselineBytes?.takeIf { it.hasSupportedCounters() }
        // This stores null when the snapshot was unsupported, so the next sample also has no
        // previous snapshot and reports no rates.
        previousBytes = currentBytes

        // A zero or negative interval gives null, which keeps bytesPerSecond from dividing by
        // zero.
        val elapsed = if (previous != null) {
            currentBytes?.timestampMillis
                ?.minus(previous.timestampMillis)
                ?.takeIf { it > 0L }
        } else {
            null
        }
        // Transports without a TCP endpoint skip the probe and leave ping null.
        val ping = if (UdpTransports.hasNoTcpEndpoint(profile.route.transport)) {
            null
        } else {
            tcpProbe(
                profile.route.host,
                profile.route.port,
                timeoutMillis,
            )
        }
        val rxRate = bytesPerSecond(previous?.rxBytes, currentBytes?.rxBytes, elapsed)
        val txRate = bytesPerSecond(previous?.txBytes, currentBytes?.txBytes, elapsed)
        return LiveConnectionMeasurement(
            pingMillis = ping,
            downloadBytesPerSecond = rxRate,
            uploadBytesPerSecond = txRate,
            sessionDurationMillis = connectedAtMillis?.let { ((timestamp - it).coerceAtLeast(0L)) } ?: 0L,
            totalRxBytes = currentBytes?.rxBytes,
            totalTxBytes = currentBytes?.txBytes,
            sessionRxBytes = bytesDelta(baseline?.rxBytes, currentBytes?.rxBytes),
            sessionTxBytes = bytesDelta(baseline?.txBytes, currentBytes?.txBytes),
        )
    }

    fun reset() {
        previousBytes = null
        baselineBytes = null
        activeSessionKey = null
    }

    // The baseline and session key stay, so session totals keep counting while rates restart on
    // the sample after the next one.
    fun restartRate() {
        previousBytes = null
    }

    private fun metricsSessionKey(profile: VpnProfile, connectedAtMillis: Long?): String {
        // For example, profile "a", subscription "s", connect time 1000, host " h " and port 443
        // give "a|s|1000|h|443".
        return listOf(
            profile.id,
            profile.subscriptionId,
            connectedAtMillis?.toString() ?: "unknown",
            profile.route.host.trim(),
            profile.route.port.toString(),
        ).joinToString("|")
    }

    private fun NetworkByteSnapshot.hasSupportedCounters(): Boolean =
        rxBytes >= 0L && txBytes >= 0L

    private fun bytesPerSecond(previous: Long?, current: Long?, elapsedMillis: Long?): Long? {
        if (previous == null || current == null || elapsedMillis == null) return null
        // A counter that went backwards gives null instead of a negative rate.
        if (current < previous) return null
        // For example, 500000 bytes over 2000 ms gives 500000 * 1000 / 2000 = 250000 bytes per
        // second.
        return ((current - previous) * 1_000L / elapsedMillis).coerceAtLeast(0L)
    }

    private fun bytesDelta(previous: Long?, current: Long?): Long? {
        if (previous == null || current == null) return null
        if (current < previous) return null
        return (current - previous).coerceAtLeast(0L)
    }

    private companion object {
        const val DEFAULT_TCP_PROBE_TIMEOUT_MILLIS = 1_500
    }
}
