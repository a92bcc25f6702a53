/*
 * Checks the wing layer that mirrors connection states. Each ConnectionState maps to a
 * VeldarioWingState with the same name and tap, and tap actions map to a TapFeel. WingPose.of
 * gives pose channels for each state, tinted by a WingAccent. WingAnimator records when a state
 * change starts its beat or shudder and eases WingFrame values into the new pose.
 */
package com.veldario.vpn.ui.wing

import com.veldario.vpn.ui.connection.ConnectTapAction
import com.veldario.vpn.ui.connection.ConnectionState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WingPoseTest {
    @Test
    fun everyConnectionStateHasAWingStateWithTheSameTap() {
        for (s in ConnectionState.entries) {
            val wing = s.toWingState()
            // Because the states are matched by name, a new ConnectionState entry fails this test
            // until a wing state with that name exists.
            assertEquals(s.name, wing.name)
            assertEquals(s.tapAction.name, wing.tapAction.name, s.name)
        }
    }

    @Test
    fun tapFeelFollowsTheAction() {
        assertEquals(TapFeel.Engage, ConnectTapAction.Retry.feel())
        assertEquals(TapFeel.Release, ConnectTapAction.Cancel.feel())
        assertEquals(TapFeel.Redirect, ConnectTapAction.Renew.feel())
        assertTrue(WingTapAction.Cancel.isToggle() && WingTapAction.ChooseLocation.isRedirect())
    }

    @Test
    fun posePerStateAndAccent() {
        val connected = WingPose.of(VeldarioWingState.Connected, WingAccent.State)
        assertEquals(1f to 1f, connected.open to connected.green)
        val busy = WingPose.of(VeldarioWingState.Connecting, WingAccent.State)
        assertTrue(busy.ajar > 0f && busy.dots > 0f && busy.hasAmbient)
        assertEquals(1f, WingPose.of(VeldarioWingState.Failed, WingAccent.State).red)
        assertEquals(1f, WingPose.of(VeldarioWingState.KillSwitchBlocked, WingAccent.State).lock)
        // The accent picks the tint for the same state: Alert gives full red and no gold, while
        // Caution gives full gold.
        val alert = WingPose.of(VeldarioWingState.Error, WingAccent.Alert)
        assertEquals(1f to 0f, alert.red to alert.gold)
        assertEquals(1f, WingPose.of(VeldarioWingState.Error, WingAccent.Caution).gold)
        val disabled = WingPose.of(VeldarioWingState.Disabled, WingAccent.State)
        assertTrue(disabled.dim > 0f)
        assertFalse(disabled.hasAmbient)
    }

    @Test
    fun animatorEasesIntoTheNewPoseWithABeat() {
        val a = WingAnimator()
        val f = WingFrame()
        a.update(VeldarioWingState.Disconnected, 0L, reduced = false)
        assertTrue(a.update(VeldarioWingState.Connected, 1_000L, reduced = false))
        assertEquals(1_000L, a.beatStart)
        // Four seconds after the change, the frame is expected to be fully open with full
        // beyondGreen, so the ease must have finished by then.
        a.frame(5_000L, f)
        assertEquals(1f, f.open)
        assertEquals(1f, f.beyondGreen)
        assertTrue(a.update(VeldarioWingState.Failed, 6_000L, reduced = false))
        assertEquals(6_000L, a.shudderStart)
        a.frame(9_000L, f)
        assertEquals(1f, f.tintRed)
    }
}
