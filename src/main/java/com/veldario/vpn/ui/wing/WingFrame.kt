package com.veldario.vpn.ui.wing

/**
 * Mutable state the renderer draws for one animation frame.
 */
class WingFrame {
    var compositeAlpha = 1f

    var stageAlpha = 1f

    /** Per-feather rotation. */
    val featherRotation = FloatArray(FEATHERS)

    /** Per-feather scale and alpha. */
    val featherScale = FloatArray(FEATHERS)
    /**
     * FloatArray starts zeroed, so feather scale and alpha are 0 until a frame sets them.
     */
    val featherAlpha = FloatArray(FEATHERS)
    var armAlpha = 1f
    var torsoAlpha = 1f
    var headAlpha = 1f
    var gateAlpha = 1f

    // motion transforms
    var pairTx = 0f
    var pairTy = 0f
    var beatSx = 1f
    var beatSy = 1f
    var beatTy = 0f

    // ground
    var groundScaleX = 1f
    var groundAlpha = 0.75f

    // door
    var doorScaleX = 1f
    var doorSkewTan = 0f
    var doorAlpha = 1f

    // beyond the door + rays
    var beyondAlpha = 0f
    var beyondGreen = 0f
    var seamLight = 0f
    val rayAlpha = FloatArray(4)

    // arch and keystone
    var archArgb = WingInk.ARCH
    var keystoneArgb = WingInk.KEYSTONE
    var keystoneFill = 1f
    var keystoneOutline = 0f

    // glows
    var glowCyan = 0f
    var glowGreen = 0f
    var glowGold = 0f
    var glowRed = 0f

    // lock overlay
    var lockAlpha = 0f
    var lockScale = 1f

    var rippleProgress = -1f

    // loose feathers (3)
    val looseX = FloatArray(3)
    val looseY = FloatArray(3)
    val looseRotation = FloatArray(3)
    val looseAlpha = FloatArray(3)

    // dots and routes
    var dotsAlpha = 0f
    var dotPulse = 0f
    var routeCount = 0
    var routeIndex = 0

    // tints and busy state
    var tintGold = 0f
    var tintRed = 0f
    var busy = 0f

    var busyWave = 0f
    var open = 0f
    var hollow = 0f
    var sweep = 0f

    companion object {
        /**
         * Sizes the three per-feather arrays, so feather indices run 0 to 26.
         */
        const val FEATHERS = 27
    }
}
