package com.veldario.vpn.ui.wing

/**
 * The shield's fixed geometry in its path (viewBox) space, and the mapping
 * that seats it on the stage.
 */
internal object ShieldGeometry {

    // --- Outer outline. ---
    const val OUTER: String =
        "M320 84 Q198 102 118 178 Q108 200 108 300 C108 390 132 440 182 490 " +
            "C210 518 290 564 320 578 C350 564 430 518 458 490 C508 440 532 390 532 300 " +
            "Q532 200 522 178 Q442 102 320 84 Z"

    // --- Band: its outer curve and, back, its inner edge. ---
    const val BAND: String =
        "M134 286 C134 366 146 444 320 532 C494 444 506 366 506 286 " +
            "L455 286 C455 336 437 452 320 504 C203 452 185 336 185 286 Z"

    /** The band's inner edge alone, as an open path. */
    const val BAND_INNER_EDGE: String =
        "M185 286 C185 336 203 452 320 504 C437 452 455 336 455 286"

    /** The whole V, both arms as one shape. */
    const val V: String =
        "M190 218 L258 218 L334 382 L412 218 L448 218 L336 456 L232 246 C214 240 196 232 190 218 Z"

    /**
     * LEFT_ARM and RIGHT_ARM split V along their shared edge (334,382)–(336,456). Together they
     * cover V.
     */
    const val LEFT_ARM: String =
        "M190 218 L258 218 L334 382 L336 456 L232 246 C214 240 196 232 190 218 Z"
    const val RIGHT_ARM: String = "M412 218 L448 218 L336 456 L334 382 Z"
    const val MIDDLE_ARM: String = "M338 224 L372 224 L313 337 L296 300 Z"

    const val RIBBON: String =
        "M204 248 L226 248 L310 426 Q312 440 300 441 Q292 441 288 432 Z"

    const val CX: Float = 320f
    /** Vertical centre of the outline, (TOP + BOTTOM) / 2. */
    const val CY: Float = 331f
    /**
     * These are the extremes of OUTER, and CX = (LEFT + RIGHT) / 2.
     */
    const val LEFT: Float = 108f
    const val TOP: Float = 84f
    const val RIGHT: Float = 532f
    const val BOTTOM: Float = 578f
    const val GLOW_CX: Float = CX
    const val GLOW_CY: Float = 318f
    const val GLOW_R: Float = 205f
    const val PANEL_LIGHT_CY: Float = 300f
    const val PANEL_LIGHT_R: Float = 290f

    // --- Stage mapping: stage = view * SCALE + (TX, TY). SCALE fits the
    //     outline's height (BOTTOM - TOP) into HEIGHT_ON_STAGE; CX lands on
    //     x = 0. ---
    const val HEIGHT_ON_STAGE: Float = 51f
    /** BOTTOM (the shield's point) on stage. */
    const val STAGE_POINT_Y: Float = 27.2f

    /**
     * SCALE = 51 / (578 - 84) = 51 / 494. Changing TOP, BOTTOM or HEIGHT_ON_STAGE means
     * recomputing SCALE, TX, TY and the stage values here.
     */
    const val SCALE: Float = 0.103238866f
    const val TOP_ON_STAGE: Float = -23.8f        // TOP on stage
    /**
     * TX = -CX * SCALE, so CX maps to stage x = 0.
     */
    const val TX: Float = -33.036438f
    /**
     * TY = STAGE_POINT_Y - BOTTOM * SCALE = 27.2 - 59.672065, so TOP lands at 84 * SCALE + TY =
     * -23.8.
     */
    const val TY: Float =
        -32.472065f
    /** CY on stage. */
    const val STAGE_CY: Float = 1.7000008f

    val rayAngles: FloatArray = floatArrayOf(-72f, -40f, 40f, 72f)
    const val RAY_INNER: Float = 29f
    const val RAY_OUTER: Float = 36.5f
    const val AURA_R: Float = 36f

    // --- Lock. ---
    const val LOCK_Y: Float = 344f
    const val LOCK_HALF: Float = 176f
    const val LOCK_THICK: Float = 20f
}
