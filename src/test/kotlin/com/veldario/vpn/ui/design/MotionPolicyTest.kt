/*
 * Checks the motion policy. The full policy returns a given spec unchanged and allows ambient
 * loops. The reduced policy swaps it for a snap, or a short tween when a fade is asked for, and
 * turns off loops and stagger. A low-power device turns off only particles.
 */
package com.veldario.vpn.ui.design

import androidx.compose.animation.core.SnapSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue

class MotionPolicyTest {

    @Test
    fun `reduce motion swaps animations for a snap or a short fade and stops loops`() {
        val full = tween<Float>(VeldarioMotion.Gate)
        // assertSame shows that Full returns the very spec object it was given.
        assertSame(full, MotionPolicy.Full.spec(full))
        assertTrue(MotionPolicy.Full.allowAmbientLoops)

        val reduced = MotionPolicy.Reduced
        assertIs<SnapSpec<Float>>(reduced.spec(full))
        // With fadeInstead the reduced policy gives a 150 ms tween in place of the snap.
        assertEquals(150, assertIs<TweenSpec<Float>>(reduced.spec(full, fadeInstead = true)).durationMillis)
        assertFalse(reduced.allowAmbientLoops)
        assertFalse(reduced.allowStagger)
        // Low power stops particles only.
        val lowPower = MotionPolicy(lowPowerDevice = true)
        assertFalse(lowPower.allowParticles)
        assertTrue(lowPower.allowStagger)
    }
}
