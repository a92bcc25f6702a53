package com.veldario.vpn.ui.wing.guest

// The pose written by GuestMotion each frame and read when drawing the guest:
// joint angles in degrees, vertical lift, clipping, blink and sparkle.
class GuestPose {
    var alpha = 1f
    var lift = 0f        // vertical offset
    var clip = false     // whether the guest is clipped
    var legL = 0f
    var legR = 0f
    var armWave = 0f     // the waving arm
    var armRest = 0f     // the resting arm
    var braidL = 0f
    var braidR = 0f
    var head = 0f
    var charm = 0f
    var blink = 1f       // 1 = open
    var sparkle = -1f    // arrival sparkle progress, -1 = inactive

    /**
     * A layer with no joint gets 0, so it never rotates.
     */
    fun angle(joint: GuestJoint?): Float =
        when (joint) {
            null,
            GuestJoint.Eyes -> 0f // the eyes don't rotate
            GuestJoint.LegL -> legL
            GuestJoint.LegR -> legR
            GuestJoint.ArmWave -> armWave
            GuestJoint.ArmRest -> armRest
            GuestJoint.BraidL -> braidL
            GuestJoint.BraidR -> braidR
            GuestJoint.Head -> head
            GuestJoint.Charm -> charm
        }

    // Resets every field to its resting value.
    fun still() {
        alpha = 1f; lift = 0f; clip = false
        legL = 0f; legR = 0f; armWave = 0f; armRest = 0f
        braidL = 0f; braidR = 0f
        head = 0f; charm = 0f
        blink = 1f; sparkle = -1f
    }
}
