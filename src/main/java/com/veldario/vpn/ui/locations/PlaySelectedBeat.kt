/*
 * Delegates to the beat's play, passing the motion policy through unchanged.
 */
package com.veldario.vpn.ui.locations

import com.veldario.vpn.ui.design.MotionPolicy

private suspend fun playSelectedBeat(beat: TapBeat, policy: MotionPolicy) {
    beat.play(policy)
}
