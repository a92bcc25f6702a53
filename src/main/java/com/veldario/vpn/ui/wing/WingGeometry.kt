/*
 * Defines the wing glyph in one shared coordinate space: fixed stage, door and orbit measurements,
 * SVG-style path strings, and feather layouts built once when the object initializes. Each feather
 * list interpolates its fields along t from 0 to 1 and adds repeatable offsets from jit, so every
 * run gives the same shape. The bounds arrays are computed at initialization by sampling the same
 * curves the path strings describe.
 */
package com.veldario.vpn.ui.wing

import kotlin.math.abs
import kotlin.math.floor

/**
 * Fixed geometry of the wing glyph: feather layout, path strings and their
 * precomputed bounds, and stage/door/orbit measurements.
 */
object WingGeometry {
    /**
     * The stage spans x from -50 to 50 and y from -28 to 33, so its vertical midpoint is -28 + 61
     * / 2 = 2.5, the value of STAGE_CENTER_Y; the aspect ratio is 100 / 61, about 1.64.
     */
    const val STAGE_LEFT = -50f
    const val STAGE_TOP = -28f
    const val STAGE_WIDTH = 100f
    const val STAGE_HEIGHT = 61f
    const val STAGE_CENTER_Y = 2.5f
    const val ASPECT_RATIO = STAGE_WIDTH / STAGE_HEIGHT

    /**
     * The door is 39.2 units tall, from -12 down to 27.2.
     */
    const val DOOR_TOP = -12f
    const val DOOR_BOTTOM = 27.2f
    const val DOOR_WIDTH = 12.8f
    const val HINGE_Y = 8f
    const val DOOR_OPEN_SCALE = 0.07f
    const val DOOR_OPEN_SKEW_DEG = 7f
    const val DOOR_OPEN_ALPHA = 0.55f

    /**
     * A closed outline of four quadratic segments; armBounds repeats these numbers, so edit both
     * together.
     */
    const val ARM =
        "M-0.5 7.2 Q10 -1.6 24.6 -6.6 Q26.4 -6.1 25.2 -4.6 " +
            "Q12.5 -0.2 1.8 8.6 Q0 8.6 -0.5 7.2 Z"

    const val HEAD =
        "M0 -0.8 C-1.9 0.4 -1.9 3 0 4.4 C1.9 3 1.9 0.4 0 -0.8 Z"

    const val BODY =
        "M0 1.6 C-3.4 6.2 -3.6 13.8 0 20.4 C3.6 13.8 3.4 6.2 0 1.6 Z"

    const val RAY_ORIGIN_Y = 21f
    /**
     * Flat x, y pairs for four ray ends, mirrored about x = 0.
     */
    val rayEnds: FloatArray = floatArrayOf(
        -9f, -10f,
        -3.5f, -11.5f,
        3.5f, -11.5f,
        9f, -10f,
    )

    const val BEYOND_CX = 0f
    const val BEYOND_CY = 7f
    const val BEYOND_R = 23f
    const val BEYOND_GRADIENT_CY = 3.3199997f
    const val BEYOND_GRADIENT_R = BEYOND_R * 1.24f

    const val GROUND_Y = 27.4f
    const val GROUND_RX = 15f
    const val GROUND_RY = 1.1f

    const val KEYSTONE_CY = -13.9f
    const val PAIR_PIVOT_Y = 4.699999f

    const val ORBIT_CY = 24.6f
    const val ORBIT_ONE_RX = 42f
    const val ORBIT_ONE_RY = 5.6f
    const val ORBIT_TWO_RX = 49f
    const val ORBIT_TWO_RY = 7.4f

    const val DOTS_Y = 31.2f
    const val DOTS_GAP = 2.9f
    const val DOTS_MAX = 8

    /**
     * With t in sixths, anchorX falls from 24 to 17.5, length from 25.5 to 17 and angle from -38
     * to 16 degrees before jitter; for i = 0, jit(0, 1) is (3 * 7919 * 8 % 97) / 97 - 0.5 = 33 /
     * 97 - 0.5, about -0.16. The order runs from 500 to 920 in steps of 70.
     */
    val primaries: List<WingFeather> = List(7) { i ->
        val t = i / 6.0
        WingFeather(
            anchorX = (24.0 - t * 6.5 + jit(i, 1) * 0.6).toFloat(),
            anchorY = (-6.0 + t * 3.2).toFloat(),
            angle = (-38.0 + t * 54.0 + jit(i, 2) * 2.5).toFloat(),
            length = (25.5 - t * 8.5).toFloat(),
            width = (4.6 - t * 1.1).toFloat(),
            order = 500 + i * 70,
        )
    }

    /**
     * The order spans 260 to 645, which overlaps the covert range (80 to 400) and the primary
     * range.
     */
    val secondaries: List<WingFeather> = List(8) { i ->
        val t = i / 7.0
        WingFeather(
            anchorX = (20.5 - t * 17.5).toFloat(),
            anchorY = (-4.4 + t * 8.6).toFloat(),
            angle = (18.0 + t * 37.0 + jit(i, 3) * 3.0).toFloat(),
            length = (14.5 - t * 3.4).toFloat(),
            width = (4.4 - t * 0.9).toFloat(),
            order = 260 + i * 55,
        )
    }

    val coverts: List<WingFeather> = List(9) { i ->
        val t = i / 8.0
        WingFeather(
            anchorX = (19.0 - t * 16.2).toFloat(),
            anchorY = (-5.2 + t * 7.2).toFloat(),
            angle = (6.0 + t * 30.0 + jit(i, 4) * 4.0).toFloat(),
            length = (8.0 - t * 2.0).toFloat(),
            width = (3.1 - t * 0.7).toFloat(),
            order = 80 + i * 40,
        )
    }

    /**
     * Object properties initialize top to bottom, so this list and allFeathers must stay below the
     * lists they join.
     */
    val wingFeathers: List<WingFeather> = primaries + secondaries + coverts

    /**
     * All three share one anchor and fan out at 78, 90 and 102 degrees; the middle one is longest,
     * 9.5 against 8.3.
     */
    val tail: List<WingFeather> = List(3) { i ->
        WingFeather(
            anchorX = 0f,
            anchorY = 17.5f,
            angle = (78 + i * 12).toFloat(),
            length = (9.5 - abs(i - 1) * 1.2).toFloat(),
            width = 3.4f,
            order = 950 + i * 80,
        )
    }

    val allFeathers: List<WingFeather> = wingFeathers + tail

    /** Deterministic jitter in [-0.5, 0.5) for feather [i] and channel [k]. */
    fun jit(i: Int, k: Int): Double =
        ((i + 3) * 7919 * (k + 7) % 97) / 97.0 - 0.5

    /** Rounds half up to one decimal place. */
    fun round1(x: Double): Float {
        // floor(x * 10 + 0.5) rounds ties upward: 0.736 becomes 7.86, then 7, then 0.7, and -0.25
        // becomes -0.2.
        val scaled = x * 10.0
        return (floor(scaled + 0.5) / 10.0).toFloat()
    }

    /** Outline points of a blade of length [l] and height [h], rounded to 0.1. */
    fun bladePoints(l: Double, h: Double): FloatArray {
        // The points run along the negative-y edge to the tip at (l, 0), back along the positive-y
        // edge, and end at the origin; for (4.6, 1.7) the first pair is 0.7, -0.9.
        return floatArrayOf(
            round1(l * 0.16), round1(-h * 0.52),
            round1(l * 0.56), round1(-h * 0.44),
            round1(l * 0.92), round1(-h * 0.24),
            round1(l), 0f,
            round1(l * 0.88), round1(h * 0.22),
            round1(l * 0.52), round1(h * 0.34),
            round1(l * 0.14), round1(h * 0.44),
            0f, 0f,
        )
    }

    val looseBlade: FloatArray = bladePoints(4.6, 1.7)
    val looseX = floatArrayOf(-14f, 4f, 12f)
    val looseSpin = floatArrayOf(-160f, 0f, 160f)

    /**
     * Bounds `[minX, minY, maxX, maxY]` of a path of quadratic segments
     * (control, end), sampled at 256 steps per segment.
     */
    fun quadPathBounds(
        points: FloatArray,
        startX: Float = 0f,
        startY: Float = 0f,
    ): FloatArray {
        // Seeding the box with the start point covers t = 0, so sampling can begin at step 1; an
        // empty array returns that point as a zero-size box.
        val bounds = floatArrayOf(startX, startY, startX, startY)
        var cursorX = startX
        var cursorY = startY
        var i = 0
        // Reads groups of four floats, control then end, so points.size must be a multiple of
        // four.
        while (i < points.size) {
            val controlX = points[i]
            val controlY = points[i + 1]
            val anchorX = points[i + 2]
            val anchorY = points[i + 3]
            // Samples only approximate the true extremes, to within one step of 1/256 in t.
            for (step in 1..256) {
                val t = step / 256f
                val inv = 1f - t
                val x =
                    inv * inv * cursorX +
                        2f * inv * t * controlX +
                        t * t * anchorX
                val y =
                    inv * inv * cursorY +
                        2f * inv * t * controlY +
                        t * t * anchorY
                if (x < bounds[0]) bounds[0] = x
                if (y < bounds[1]) bounds[1] = y
                if (x > bounds[2]) bounds[2] = x
                if (y > bounds[3]) bounds[3] = y
            }
            cursorX = anchorX
            cursorY = anchorY
            i += 4
        }
        return bounds
    }

    /**
     * Bounds `[minX, minY, maxX, maxY]` of a path of cubic segments
     * (control 1, control 2, end), sampled at 256 steps per segment.
     */
    fun cubicPathBounds(
        points: FloatArray,
        startX: Float,
        startY: Float,
    ): FloatArray {
        // Uses the same scheme as quadPathBounds, but with cubic weights and groups of six floats.
        val bounds = floatArrayOf(startX, startY, startX, startY)
        var cursorX = startX
        var cursorY = startY
        var i = 0
        while (i < points.size) {
            val c1x = points[i]
            val c1y = points[i + 1]
            val c2x = points[i + 2]
            val c2y = points[i + 3]
            val endX = points[i + 4]
            val endY = points[i + 5]
            for (step in 1..256) {
                val t = step / 256f
                val inv = 1f - t
                val x =
                    inv * inv * inv * cursorX +
                        3f * inv * inv * t * c1x +
                        3f * inv * t * t * c2x +
                        t * t * t * endX
                val y =
                    inv * inv * inv * cursorY +
                        3f * inv * inv * t * c1y +
                        3f * inv * t * t * c2y +
                        t * t * t * endY
                if (x < bounds[0]) bounds[0] = x
                if (y < bounds[1]) bounds[1] = y
                if (x > bounds[2]) bounds[2] = x
                if (y > bounds[3]) bounds[3] = y
            }
            cursorX = endX
            cursorY = endY
            i += 6
        }
        return bounds
    }

    /**
     * Mirrors ARM: the start point comes from its M command, then each Q command's control and
     * end; the last end, (-0.5, 7.2), closes the shape.
     */
    val armBounds: FloatArray = quadPathBounds(
        floatArrayOf(
            10f, -1.6f, 24.6f, -6.6f, 26.4f, -6.1f, 25.2f, -4.6f,
            12.5f, -0.2f, 1.8f, 8.6f, 0f, 8.6f, -0.5f, 7.2f,
        ),
        startX = -0.5f,
        startY = 7.2f,
    )

    /**
     * Mirrors BODY, whose two cubics return to the start point (0, 1.6); headBounds does the same
     * for HEAD.
     */
    val bodyBounds: FloatArray = cubicPathBounds(
        floatArrayOf(
            -3.4f, 6.2f, -3.6f, 13.8f, 0f, 20.4f,
            3.6f, 13.8f, 3.4f, 6.2f, 0f, 1.6f,
        ),
        startX = 0f,
        startY = 1.6f,
    )

    val headBounds: FloatArray = cubicPathBounds(
        floatArrayOf(
            -1.9f, 0.4f, -1.9f, 3f, 0f, 4.4f,
            1.9f, 3f, 1.9f, 0.4f, 0f, -0.8f,
        ),
        startX = 0f,
        startY = -0.8f,
    )
}
