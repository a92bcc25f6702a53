/*
 * Holds the glyph's ARGB colors as Int constants and blends two colors channel by channel.
 */
package com.veldario.vpn.ui.wing

/**
 * ARGB colors of the wing glyph.
 */
object WingInk {
    const val WHITE = 0xFFFFFFFF.toInt()
    const val ACCENT = 0xFF56C6EA.toInt()
    const val ACCENT_2 = 0xFFA5E2F6.toInt()
    const val INK_SECONDARY = 0xFFC3DFEC.toInt()

    const val TEXT_STRONG = 0xFFF1F6FE.toInt()
    const val TEXT = 0xFFDFEAFA.toInt()
    /**
     * Literals with an alpha byte below 0x80 already fit in Int; larger ones are Long and need
     * toInt(), which keeps the bits as a negative Int.
     */
    const val BORDER_STRONG = 0x4797CDE7
    const val SURFACE_DEEP = 0xBF082B60.toInt()
    const val GLASS_BORDER = 0x38C5D8F5

    const val YELLOW_BORDER = 0x52FFD479
    const val ORBIT = 0x2953C4EB
    const val STAGE_SHADOW = 0x99010A1A.toInt()
    const val ARCH = ACCENT_2

    const val KEYSTONE = 0xFF7FD6F2.toInt()

    const val GREEN = 0xFF4FE0B0.toInt()
    const val GREEN_LIGHT_CORE = 0xFFE9FFF7.toInt()
    const val GREEN_RAY = 0xFF9FF0D2.toInt()

    const val GOLD = 0xFFFFD479.toInt()

    const val RED = 0xFFFF9A8D.toInt()
    const val RED_ARCH = RED
    const val GLINT = TEXT_STRONG

    /** Per-channel linear blend from [a] to [b]; [t] is clamped to [0, 1]. */
    fun lerpArgb(a: Int, b: Int, t: Float): Int {
        // These early returns clamp t, so any value outside the range returns an endpoint
        // unchanged.
        if (t <= 0f) return a
        if (t >= 1f) return b
        // ushr plus the mask reads each byte without sign extension, which matters because opaque
        // colors are negative.
        val aa = a ushr 24 and 0xff
        val ar = a ushr 16 and 0xff
        val ag = a ushr 8 and 0xff
        val ab = a and 0xff
        val ba = b ushr 24 and 0xff
        val br = b ushr 16 and 0xff
        val bg = b ushr 8 and 0xff
        val bb = b and 0xff
        // Adding 0.5 before truncating rounds to nearest: channels 0 and 255 at t = 0.5 give 128.
        val oa = (aa + (ba - aa) * t + 0.5f).toInt()
        val oR = (ar + (br - ar) * t + 0.5f).toInt()
        val og = (ag + (bg - ag) * t + 0.5f).toInt()
        val ob = (ab + (bb - ab) * t + 0.5f).toInt()
        return (oa shl 24) or (oR shl 16) or (og shl 8) or ob
    }
}
