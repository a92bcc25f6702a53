package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.platform.Context
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import lanledor.Lanledor

/**
 * Independent route-check probe: builds a route-check Xray config for the profile and
 * measures the outbound delay to well-known generate_204 URLs through it.
 *
 * Only the FIRST positive answer counts. The second host is not queried at once: it is
 * launched only after the previous one answered ≤0 or did not answer within the stagger
 * window. Any native error counts as -1.
 */
object RouteCheckProbe {

    // Number of native measureOutboundDelay calls currently running.
    val nativeCallsInFlight = AtomicInteger(0)

    // Independent hosts; only the first success counts.
    private val URLS = listOf(
        "https://www.gstatic.com/generate_204",
        "https://cp.cloudflare.com/generate_204",
    )

    // How long to wait for an answer before launching the next host (plain transports).
    private const val SECOND_HOST_AFTER_MS = 2_500L
    // Upper bound for the whole pass.
    private const val WAIT_MS = 30_000L

    fun run(
        context: Context,
        profile: VpnProfile,
        onNativeCallDone: () -> Unit = {},
    ): RouteCheckOutcome {
        // A fresh probe config is built per call (not cached).
        val coreConfig: String = try {
            XrayConfig.forRouteCheck(XrayConfig.forProfile(profile))
        } catch (error: Throwable) {
            // Unjudged, not Failed: the probe never ran, so nothing was measured.
            return RouteCheckOutcome.Unjudged
        }

        // If the native environment cannot be prepared, the probe cannot judge anything.
        try {
            XrayCoreEnv.ensure(context)
        } catch (error: Throwable) {
            return RouteCheckOutcome.Unjudged
        }

        // XDrive transports get a longer window before the second host is tried.
        val staggerMs = if (XdriveTransport.isXdrive(profile.route.transport)) {
            // XDrive example: host two starts at 10 s if host one is silent. The whole pass is
            // still capped at 30 s.
            10_000L
        } else {
            SECOND_HOST_AFTER_MS
        }
        return firstPass(URLS, staggerMs, WAIT_MS) { url ->
            nativeCallsInFlight.incrementAndGet()
            // Runs on the per-host worker thread, not the caller's thread.
            try {
                Lanledor.measureOutboundDelay(coreConfig, url)
            } catch (error: Throwable) {
                -1L // native error ≠ a detected passage
            } finally {
                // In finally, so the counter stays balanced even when the native call throws.
                nativeCallsInFlight.decrementAndGet()
                // A failing callback must not affect the measurement result.
                try {
                    // Called after every native call, including calls that finish after firstPass
                    // has already returned.
                    onNativeCallDone()
                } catch (error: Throwable) {
                }
            }
        }
    }

    /**
     * Hits [urls] on one daemon thread per host, SEQUENTIALLY: the next is launched only after
     * the previous has answered ≤0 or [staggerMs] has elapsed without an answer.
     * Returns [RouteCheckOutcome.Passed] for the FIRST value >0 taken from the queue without
     * waiting for the rest. [waitMs] bounds the WHOLE pass; otherwise [RouteCheckOutcome.Failed].
     */
    internal fun firstPass(
        urls: List<String>,
        staggerMs: Long,
        waitMs: Long,
        measure: (String) -> Long,
    ): RouteCheckOutcome {
        val answers = LinkedBlockingQueue<Long>()
        // nanoTime is monotonic, so wall-clock changes don't move the deadline.
        val deadlineNs = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(waitMs)
        var launched = 0
        var received = 0

        fun launchNext() {
            // urls must be non-empty, because the first call reads urls[0]. The count rises before
            // the thread starts.
            val url = urls[launched++]
            Thread {
                val delayMs = try {
                    measure(url)
                } catch (error: Throwable) {
                    -1L // native error ≠ a detected passage
                }
                // The queue is unbounded, so put never blocks. Answers arriving after return are
                // never read.
                answers.put(delayMs)
            }.apply {
                // Daemon, so a hung native call does not keep the JVM alive.
                isDaemon = true
                name = "veldario-route-check-host"
            }.start()
        }

        launchNext()
        // Ends once every launched host has answered, or at the deadline via the break below.
        while (received < launched) {
            // toMillis truncates, so under 1 ms left counts as expired.
            val remainingMs = TimeUnit.NANOSECONDS.toMillis(deadlineNs - System.nanoTime())
            if (remainingMs <= 0) break
            // While there are hosts to launch, sleep at most until the stagger window expires.
            val waitSliceMs = if (launched < urls.size) {
                minOf(staggerMs, remainingMs)
            } else {
                remainingMs
            }
            // Returns null on timeout rather than throwing.
            val delayMs = answers.poll(waitSliceMs, TimeUnit.MILLISECONDS)
            if (delayMs == null) {
                // Stagger window elapsed with no answer: try the next host, if any.
                if (launched < urls.size) launchNext()
                continue
            }
            received++
            if (delayMs > 0) return RouteCheckOutcome.Passed(delayMs)
            // This host failed; launch the next one without waiting.
            if (launched < urls.size) launchNext()
        }
        // Reached when all hosts answered ≤0 or time ran out. Threads still running are abandoned.
        return RouteCheckOutcome.Failed
    }
}
