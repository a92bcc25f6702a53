package com.veldario.vpn.ui.screens

import com.veldario.vpn.core.config.ConfigBenchmark

/**
 * State of a config benchmark pass: idle, running with progress, or done
 * with a settled summary.
 */
sealed interface BenchmarkUiState {
    /**
     * Initial state, before any pass has started.
     */
    object Idle : BenchmarkUiState

    /**
     * Progress of the current pass as done out of total; nothing in this type checks that done
     * stays within total.
     */
    data class Running(
        val done: Int,
        val total: Int,
        /** Which metric this pass is sampling. */
        val mode: SpeedTestMode = SpeedTestMode.Speed,
    ) : BenchmarkUiState

    /**
     * Settled summary of the most recent completed pass.
     *
     * @param results raw [ConfigBenchmark] results of the pass.
     * @param mode which metric this pass sampled.
     */
    data class Done(
        val tier1: Int,
        val tier2: Int,
        val skipped: Boolean,
        val timedOut: Boolean,
        val results: List<ConfigBenchmark> = emptyList(),
        val displayNames: Map<String, String> = emptyMap(),
        val mode: SpeedTestMode = SpeedTestMode.Speed,
    ) : BenchmarkUiState
}
