package com.veldario.vpn.ui.wing

/**
 * The emblem's own colours, as ARGB ints.
 */
internal object ShieldInk {
    // State inks.
    const val WORKING = 0xFF5CC8BE.toInt()
    const val VERIFIED = 0xFF4FE0A6.toInt()
    const val CAUTION = 0xFFFFAE57.toInt()
    const val ALERT = 0xFFFF8F7F.toInt()
    // Metal.
    const val GOLD = 0xFFD9B46E.toInt()
    const val GOLD_LIGHT = 0xFFF3DEAE.toInt()
    const val CHAMPAGNE = 0xFFEBD7A8.toInt()
    // Rays.
    const val RAY = 0xFFF4FFFB.toInt()
    const val RAY_VERIFIED = 0xFFA8F2D2.toInt()
    /**
     * Alpha 0x2E keeps this literal within a signed Int, so it needs no toInt(). Alphas of 0x80
     * and up make Long literals.
     */
    const val ORBIT: Int = 0x2ED8B878

    const val GROUND: Int = 0xBF030D0F.toInt()

    // Shadows and the lock bracket.
    const val STAGE_SHADOW: Int = 0x99010809.toInt()
    const val SHADOW: Int = 0xFF010708.toInt()
    const val LOCK_SHADOW: Int = 0x8C020A0B.toInt()
    const val LOCK_BRACKET: Int = 0xFFE0A93B.toInt()
}
