package com.veldario.vpn.core.network

import kotlin.math.abs

// Keeps an offset between the local clock and the server's clock, learned from
// server-reported time, so that timestamps can be corrected for local clock skew.
object ServerClock {
    // Corrected now = local now + offset. Zero until an offset has been learned.
    @Volatile
    var offsetSeconds: Long = 0L
        private set

    @Volatile
    internal var localSeconds: () -> Long = { System.currentTimeMillis() / 1_000L }

    fun nowSeconds(): Long = localSeconds() + offsetSeconds

    // Record the offset implied by a server timestamp.
    fun learn(serverTimeSeconds: Long) {
        // E.g. server 1000, local 940 gives offset 60, so nowSeconds returns local time plus 60.
        offsetSeconds = serverTimeSeconds - localSeconds()
    }

    // True when the server time differs from the local clock by more than an hour.
    fun isSkewed(serverTimeSeconds: Long): Boolean = abs(serverTimeSeconds - localSeconds()) > MAX_SKEW_SECONDS

    /**
     * Exactly 3600 seconds apart still counts as not skewed; the learned offset is ignored here.
     */
    private const val MAX_SKEW_SECONDS = 60L * 60L

    // Restores the default clock source and clears the learned offset between tests.
    internal fun resetForTest() {
        offsetSeconds = 0L
        localSeconds = { System.currentTimeMillis() / 1_000L }
    }
}
