package com.veldario.vpn.ui.settings

import androidx.compose.runtime.Stable
import androidx.compose.runtime.State

/**
 * Read-only handle to the entrance clock, passed down to the widgets that
 * animate with the entrance.
 */
@Stable
class EntranceClock internal constructor(
    /** Elapsed time of the entrance. Reading it from composition re-runs
     *  that composable on every change; prefer reading it in the draw phase. */
    internal val elapsed: State<Float>,
    internal val rise: Float,
)
