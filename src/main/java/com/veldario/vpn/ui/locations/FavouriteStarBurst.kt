/*
 * Hands a favourite star burst to the flick's burstOnly with the given motion policy.
 */
package com.veldario.vpn.ui.locations

import com.veldario.vpn.ui.design.MotionPolicy

private suspend fun favouriteStarBurst(flick: StarFlick, policy: MotionPolicy) {
    flick.burstOnly(policy)
}
