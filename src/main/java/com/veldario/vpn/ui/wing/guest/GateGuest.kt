package com.veldario.vpn.ui.wing.guest

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.veldario.vpn.brand.BrandMark
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.connection.ConnectionStatus
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.rememberLoopPermit
import com.veldario.vpn.ui.wing.SHIELD_BREATH_SHARE
import com.veldario.vpn.ui.wing.ShieldGeometry
import com.veldario.vpn.ui.wing.WingFrame
import com.veldario.vpn.ui.wing.rememberWingReducedMotion
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * The mascot's live state for one [BrandMark].
 */
@Stable
class GateGuest(mark: BrandMark) {

    /** The brand mark this guest belongs to. */
    internal val mark: BrandMark = mark

    /** The stage the mascot is drawn on. */
    internal val stage: GuestStage = GuestStage()

    /** The seat picked for [mark]. */
    internal val seat: GuestSeat = GuestSeat.forMark(this.mark)

    /** The mascot's pose. */
    internal val pose: GuestPose = GuestPose()

    /** The clock the scene animates against. */
    internal val clock: MutableLongState = mutableLongStateOf(0L)

    /** Whether the ball is mid-swing. */
    internal var swinging by mutableStateOf(false)

    /** Whether sparkles are currently showing. */
    internal var sparkles by mutableStateOf(true)
}

/**
 * The guest seated on the gate's arch.
 *
 * It rides the mark's transform, is clipped to [GuestSeat.behind] whenever the pose
 * asks for it, and casts a seat shadow and sparkles around itself.
 *
 * The animation loop runs only while a move is in flight, or while the idle loop is
 * permitted.
 */

// Radius of the star path below.
private const val STAR_RADIUS = 10f
// How much of the sparkle progress each star's own animation takes.
private const val SPARKLE_SPAN = 0.7f

// Sparkle inks and positions, in the art's coordinates around the figure.
private val GOLD = Color(0xFFFFD479)
private val ICE = Color(0xFF9BE9FF)
private val SPARKLES = listOf(
    Sparkle(-14f, 176f, 2.6f, 0.00f, GOLD),
    Sparkle(206f, 146f, 2.4f, 0.08f, ICE),
    Sparkle(182f, 16f, 2.0f, 0.16f, Color.White),
    Sparkle(20f, 56f, 1.5f, 0.22f, GOLD),
    Sparkle(200f, 236f, 1.4f, 0.30f, ICE),
)
private val STAR: Path = PathParser()
    .parsePathString("M0 -10 L2 -2 L10 0 L2 2 L0 10 L-2 2 L-10 0 L-2 -2 Z").toPath()

// The seat's shadow — a dark flattened ellipse under the figure, fading as the figure
// lifts away from the seat.
private const val SHADOW_RADIUS = 66f
private const val SHADOW_FLATTEN = 0.20f
private const val SHADOW_FADE = 24f
private val SHADOW_CENTER = Offset(108f, 217f)

private val SHADOW_BRUSH = Brush.radialGradient(
    0.00f to Color(0x800A1426),
    0.55f to Color(0x400A1426),
    1.00f to Color(0x000A1426),
    center = SHADOW_CENTER,
    radius = SHADOW_RADIUS,
)

/**
 * The guest for the gate on stage, or null when this brand carries no guests.
 * [status] supplies the connection state and the country to cast.
 */
@Composable
fun rememberGateGuest(status: ConnectionStatus): GateGuest? {
    val brand = AppBrand.current
    if (!brand.gateGuests) return null
    // A new guest is built whenever the brand's mark changes.
    val guest = remember(brand.mark) { GateGuest(brand.mark) }
    val stage = guest.stage

    // A guest is cast while connected, or while a live state still holds the country
    // that is already on stage.
    val country = status.countryCode?.trim()?.uppercase()
    val arriving = stage.art?.spec?.countryCode
    // Outside Connected, a guest is kept only when its country already matches the art on stage; a
    // different country waits for Connected.
    val assigned = (status.state.isLive && arriving != null && arriving == country)
    val target =
        if (status.state == ConnectionState.Connected || assigned) GuestCast.forCountry(country)
        else null
    // Whether a guest was wanted when this composable first entered.
    val initialTarget = remember { target != null }

    // Reduced motion comes from the design policy or the wing; low-power devices also
    // keep the guest still.
    val scheme = Hx.motion
    val reduce = scheme.reduceMotion || rememberWingReducedMotion()
    val light = reduce || scheme.lowPowerDevice
    val flutter = rememberLoopPermit(stage.phase == GuestPhase.Idle && !light)
    // Published every composition so drawing and the stage read the current flags.
    SideEffect {
        guest.swinging = flutter && !light
        guest.sparkles = !scheme.lowPowerDevice
        stage.swinging = guest.swinging
    }

    // Keyed on the country alone, so GuestCast.art runs again only when the country changes; its
    // result is discarded here.
    LaunchedEffect(country) {
        // Art decode off the main thread.
        GuestCast.forCountry(country)?.let { withContext(Dispatchers.Default) { GuestCast.art(it) } }
    }
    LaunchedEffect(target?.countryCode) {
        stage.play(target, reduce, initialTarget)
    }

    // Arrival and departure tick the clock every frame until the move ends; the idle
    // loop ticks it at most every 33 ms.
    val phase = stage.phase
    LaunchedEffect(phase, flutter, light) {
        when (phase) {
            GuestPhase.Arriving, GuestPhase.Leaving -> while (isActive) {
                val t = withFrameMillis { it }
                guest.clock.longValue = t
                // The move loop ends on the first frame at or past the move's end, so the closing
                // pose gets drawn.
                if (t >= stage.moveEndsAt) break
            }
            GuestPhase.Idle -> if (flutter && !light) {
                while (isActive) {
                    val now = withInfiniteAnimationFrameMillis { it }
                    // Writing the clock at most every 33 ms holds the idle loop to about 30
                    // updates a second.
                    if (now - guest.clock.longValue >= 33L) guest.clock.longValue = now
                }
            }
            GuestPhase.Gone -> Unit
        }
    }
    return guest
}

/**
 * Draw the guest over the mark's arch — or nothing, when no art is on stage.
 */
fun DrawScope.drawGateGuest(guest: GateGuest, frame: WingFrame) {
    val stage = guest.stage
    val art = stage.art ?: return
    val pose = guest.pose
    // The pose is written into the guest's own instance on every draw, before the gate's fade is
    // applied to it.
    stage.pose(guest.clock.longValue, !guest.swinging, pose)
    pose.alpha *= frame.gateAlpha // the guest fades with the gate
    drawGuestOnMark(guest.mark, guest.seat, frame, art, pose, guest.sparkles)
}

/**
 * The guest on any mark's arch. The canvas is mapped onto the mark's 100×61 box,
 * centred and scaled to fit; [seat] is the guest's transform within that box. On the
 * shield the guest follows the shield body's nudge, swell and beat.
 */
fun DrawScope.drawGuestOnMark(
    mark: BrandMark,
    seat: GuestSeat,
    frame: WingFrame,
    art: GuestArt,
    pose: GuestPose,
    sparkles: Boolean = true,
) {
    if (pose.alpha <= 0.004f) return // gone — draw nothing
    val w = size.width
    val h = size.height
    if (w <= 0f || h <= 0f) return

    // Fit the 100×61 box inside the canvas: at 300×122, s = min(3, 2) = 2.
    val s = minOf(w / 100f, h / 61f)
    withTransform({
        translate(w / 2f, h / 2f)
        scale(s, s, pivot = Offset.Zero)
        translate(0f, -2.5f) // recentre the content
    }) {
        if (mark == BrandMark.Shield) {
            // The guest swells from 94% to full size as the gate fades in.
            val grow = 0.94f + 0.06f * frame.gateAlpha
            withTransform({
                translate(frame.pairTx, frame.pairTy * SHIELD_BREATH_SHARE)
                // Scaling about y = 27.2 keeps that line fixed while the beat stretches the
                // shield, so the guest stays on the arch.
                translate(0f, ShieldGeometry.STAGE_POINT_Y)
                scale(frame.beatSx * grow, frame.beatSy * grow, pivot = Offset.Zero)
                translate(0f, -ShieldGeometry.STAGE_POINT_Y + frame.beatTy)
            }) { drawBehindOrSeated(seat, art, pose, sparkles) }
        } else {
            drawBehindOrSeated(seat, art, pose, sparkles)
        }
    }
}

// When the pose asks for it, the guest is clipped away wherever the seat's behind
// path covers it.
private fun DrawScope.drawBehindOrSeated(
    seat: GuestSeat,
    art: GuestArt,
    pose: GuestPose,
    sparkles: Boolean,
) {
    // Difference keeps only what lies outside the behind path.
    if (pose.clip) withTransform({ clipPath(seat.behind, ClipOp.Difference) }) {
        drawSeated(seat, art, pose, sparkles)
    }
    else drawSeated(seat, art, pose, sparkles)
}

// One seat for idle and move alike.
private fun DrawScope.drawSeated(
    seat: GuestSeat,
    art: GuestArt,
    pose: GuestPose,
    sparkles: Boolean,
) {
    val k = seat.scale
    withTransform({
        translate(seat.x, seat.y)
        rotate(seat.tilt, Offset.Zero)
        scale(k, k, pivot = Offset.Zero)
        // The art's anchor point (100, 208) lands on the seat.
        translate(-SEAT_X, -SEAT_Y)
    }) {
        drawSeatShadow(pose)
        drawGuest(art, pose)
        if (sparkles) drawSparkles(pose)
    }
}

// The seat's shadow — call with the seat's transform already applied.
private fun DrawScope.drawSeatShadow(pose: GuestPose) {
    // The shadow fades linearly with lift in either direction: a lift of 12 gives 0.5, and 24 or
    // more hides it.
    val near = 1f - (abs(pose.lift) / SHADOW_FADE).coerceIn(0f, 1f)
    val alpha = pose.alpha * near
    if (alpha <= 0.01f) return // faded out — paint nothing
    // Squashing y to 0.2 about the centre turns the 66-radius circle into an ellipse 132 wide and
    // about 26 tall.
    withTransform({ scale(1f, SHADOW_FLATTEN, SHADOW_CENTER) }) {
        drawCircle(SHADOW_BRUSH, SHADOW_RADIUS, SHADOW_CENTER, alpha = alpha)
    }
}

// The sparkles — positions in the art's box, riding the pose's lift. Call with the
// seat's transform already applied.
private fun DrawScope.drawSparkles(pose: GuestPose) {
    // A sparkle progress outside 0..1 draws no stars.
    if (pose.sparkle < 0f || pose.sparkle > 1f) return
    for (spark in SPARKLES) {
        // Each star runs its own 0..1 clock over 70% of the sparkle progress, starting at its
        // delay; with sparkle 0.5 and delay 0.08, u = 0.42 / 0.7 = 0.6.
        val u = ((pose.sparkle - spark.delay) / SPARKLE_SPAN).coerceIn(0f, 1f)
        // A star outside its own window, at either end, paints nothing.
        if (u <= 0f || u >= 1f) continue
        // The star grows from 0.3× to 1.2× its base size as u eases from 0 to 1.
        val size = spark.size * (0.3f + 0.9f * GuestMotion.easeOut(u))
        // Fade in over the first 30% of the star's life, then out over the rest: u 0.15 and u 0.65
        // both give alpha 0.5.
        val alpha = if (u < 0.3f) u / 0.3f else 1f - (u - 0.3f) / 0.7f
        val center = Offset(spark.x, spark.y + pose.lift)
        drawCircle(spark.ink, 7.5f * size, center, alpha = 0.22f * alpha * pose.alpha) // glow
        withTransform({
            translate(center.x, center.y)
            rotate(90f * u, pivot = Offset.Zero)
            scale(size, size, pivot = Offset.Zero)
        }) {
            drawPath(STAR, spark.ink, alpha = alpha * pose.alpha)
        }
    }
}
