package com.veldario.vpn.ui.wing

/** A single feather vane. */
class WingFeather(
    val anchorX: Float,
    val anchorY: Float,
    val angle: Float,
    val length: Float,
    val width: Float,
    val order: Int,
) {
    /** Blade path points in local space. */
    val blade: FloatArray = WingGeometry.bladePoints(length.toDouble(), width.toDouble())

    /** Length of the blade, taken from its path points (index 6). */
    val bladeLength: Float = blade[6]
    /**
     * Rachis ends at nine tenths of length via round1, so length 40 gives 36.
     */
    val rachisEnd: Float = WingGeometry.round1(length * 0.9)

    /** Vertical centre of the blade's bounding box. */
    val pivotY: Float

    init {
        // pivotY is the midpoint of bounds entries 1 and 3, so -4 and 6 give 1.
        val b = WingGeometry.quadPathBounds(blade)
        pivotY = (b[1] + b[3]) / 2f
    }
}
