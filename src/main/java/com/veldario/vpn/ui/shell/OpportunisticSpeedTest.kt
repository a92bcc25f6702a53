package com.veldario.vpn.ui.shell

import kotlinx.coroutines.delay

/** Opportunistic speed measurement, gated on background-sync consent. */
// Opportunistic speed measurement triggered by resume (not a poll). Runs only
// with backgroundSync consent, after a short delay, and leaves the decision to
// actually measure to maybeRunOpportunistically().
internal suspend fun VeldarioAppViewModel.runOpportunisticSpeedTest(recalibrate: Boolean) {
        // Both flags are required; without recalibrate nothing runs, even with consent.
        if (recalibrate && backgroundSync) {
            // Cancelling during this wait skips the measurement entirely.
            delay(VeldarioAppViewModel.OPPORTUNISTIC_BENCHMARK_START_DELAY_MS)
            speedTest.maybeRunOpportunistically()
        }
    }
