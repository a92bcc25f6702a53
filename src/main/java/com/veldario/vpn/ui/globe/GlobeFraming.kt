package com.veldario.vpn.ui.globe

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Whether the globe frames the *whole path* or the exit.
 *
 * `taps` counts calls to [toggle].
 */
@Stable
class GlobeFraming {
    var kind by mutableStateOf(GlobeFrameKind.Exit)

    /**
     * Grows on every toggle, so observers see a change even when kind returns to an earlier value.
     */
    var taps by mutableStateOf(0)
        private set

    fun toggle() {
        kind = if (kind == GlobeFrameKind.Exit) GlobeFrameKind.Route else GlobeFrameKind.Exit
        taps += 1
    }
}
