package com.veldario.vpn.ui.locations

import androidx.compose.runtime.Immutable

/** UI-side view of the speed-test session. */
@Immutable
sealed interface SpeedTestUi {
    /** No test has run yet. */
    data object Idle : SpeedTestUi

    /** A ping or speed run is in flight; [done] of [total] routes finished. [ping] is true for a ping run. */
    data class Running(val done: Int, val total: Int, val ping: Boolean = false) : SpeedTestUi {
        /** null = indeterminate (total is 0, which must never divide). */
        val fraction: Float? get() = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else null
    }

    /** The last run finished; [timedOut] flags partial data. [ping] is true for a ping run. */
    data class Done(val tested: Int, val timedOut: Boolean, val ping: Boolean = false) : SpeedTestUi
}
