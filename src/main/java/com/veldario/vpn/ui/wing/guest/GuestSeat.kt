package com.veldario.vpn.ui.wing.guest

import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser
import com.veldario.vpn.brand.BrandMark
import com.veldario.vpn.ui.wing.ShieldGeometry
import kotlin.math.atan
import kotlin.math.sqrt

// Where the guest sits on a brand mark: seat position, tilt, guest height and
// the mark's body outline.
class GuestSeat(
    val x: Float,        // x = 0 is the mark's centre line
    val y: Float,        // the seat top
    val tilt: Float,     // tilt in degrees
    val height: Float,   // guest height
    val behind: Path,    // the mark's body outline
) {
    // The guest art is 280 units tall.
    val scale: Float get() = height / GUEST_HEIGHT

    companion object {
        const val HEIGHT = 24f

        // Seat on the arch's top edge, tilted by half its slope.
        fun onArch(x: Float): GuestSeat {
            val a = archAt(x)
            // The 0.3 offset sets the seat slightly below the curve, since y grows downwards. For
            // x = 7.2: y ≈ -12.89, seat ≈ -12.59, slope ≈ 17.3° and tilt ≈ 8.7°.
            return GuestSeat(x, a.first + 0.3f, a.second * 0.5f, HEIGHT, archBody())
        }

        // Height and slope (degrees) of the arch's right-hand top curve at x: a
        // quadratic Bézier from (0, -14.2) via (16.5, -12.8) to (16.5, -1.5).
        fun archAt(x: Float): Pair<Float, Float> {
            val p0y = -14.2f
            val p1y = -12.8f
            val p2y = -1.5f
            val w = 16.5f
            // Inverts x(t) = w(2t - t²), giving t = 1 - √(1 - x/w); an x beyond w clamps to t = 1.
            val t = 1f - sqrt((1f - x / w).coerceAtLeast(0f))
            val omt = 1f - t
            val y = omt * omt * p0y + 2f * omt * t * p1y + t * t * p2y
            // At t = 1 dX is 0, so the float division gives infinity and the slope comes out as
            // 90°.
            val dX = w * (2f - 2f * t)
            val dY = 2f * omt * (p1y - p0y) + 2f * t * (p2y - p1y)
            return y to Math.toDegrees(atan((dY / dX).toDouble())).toFloat()
        }

        private fun archBody(): Path =
            parse("M-17 34 L-17 -1.5 Q-17 -13.3 0 -14.7 Q17 -13.3 17 -1.5 L17 34 Z")

        // The shield outline, moved and scaled from its authored frame into the
        // mark's coordinates.
        private fun shieldBody(): Path =
            parse("M320 84 Q198 102 118 178 Q108 200 108 300 C108 390 132 440 182 490 C210 518 290 564 320 578 C350 564 430 518 458 490 C508 440 532 390 532 300 Q532 200 522 178 Q442 102 320 84 Z")
                .apply {
                    // Maps a point p to 0.1032·p minus the offset: x 320 goes to about 0, and the
                    // top, y 84, goes to about -23.8, just above the seat at -23.2.
                    transform(
                        Matrix().also {
                            it.translate(ShieldGeometry.TX, ShieldGeometry.TY)
                            it.scale(ShieldGeometry.SCALE, ShieldGeometry.SCALE)
                        },
                    )
                }

        private fun parse(d: String): Path = PathParser().parsePathString(d).toPath()

        fun forMark(mark: BrandMark): GuestSeat =
            when (mark) {
                // The wing's guest sits on the arch, right of centre.
                BrandMark.Wing -> onArch(7.2f)
                // The shield's guest sits at a fixed seat near the top.
                BrandMark.Shield -> GuestSeat(2.4f, -23.2f, 5f, HEIGHT, shieldBody())
            }
    }
}
