package com.veldario.vpn.ui.wing

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.cos
import kotlin.math.sin

const val SHIELD_BREATH_SHARE = 0.8f

// Half width of the ground shadow oval.
private const val SHIELD_GROUND_RX = 13f

/**
 * Draws one [WingFrame] as the shield composition: optional stage, aura, rays,
 * ground, emblem and route dots. The geometry is authored in a 100×61 space that
 * is fitted uniformly into the draw size and centered.
 */
fun DrawScope.drawShield(frame: WingFrame, art: ShieldArt, rtl: Boolean, showStage: Boolean) {
    val w = size.width
    val h = size.height
    // An empty or negative size returns before s could become zero or negative.
    if (w <= 0f || h <= 0f) return
    // Fit the 100×61 space into the draw size, keeping its aspect.
    val s = minOf(w / 100f, h / 61f)
    withTransform({
        translate(w / 2f, h / 2f)
        scale(s, s, Offset.Zero)
        // This translate comes after the scale, so it moves the art up by 2.5 units, which is
        // 2.5×s pixels.
        translate(0f, -2.5f)
    }) {
        // Order sets the stacking: the stage is painted first and the dots last, on top.
        if (showStage) drawShieldStage(frame, art)
        drawAura(frame, art)
        drawShieldRays(frame, art)
        drawShieldGround(frame)
        drawEmblem(frame, art)
        drawShieldDots(frame, art, rtl)
    }
}

/**
 * The stage under the shield: a shadow disc, then two orbit ellipses drawn with
 * the shield outline clipped out so they never cover the emblem.
 */
private fun DrawScope.drawShieldStage(f: WingFrame, art: ShieldArt) {
    val a = f.stageAlpha
    if (a <= 0f) return
    drawCircle(art.stageShadowBrush, 34f, Offset(0f, 24f), a)
    clipPath(art.outerOnStage, ClipOp.Difference) {
        val orbit = Color(ShieldInk.ORBIT)
        // Outer orbit at 0.7×stage, inner orbit at full stage opacity.
        drawOval(orbit, Offset(-49f, 17.2f), Size(98f, 14.8f), 0.7f * a, style = art.orbitStroke)
        drawOval(orbit, Offset(-42f, 19f), Size(84f, 11.2f), a, style = art.orbitStroke)
    }
}

/** Aura behind the emblem, cross-fading from the working to the verified tint as
 * `beyondGreen` rises; it grows stronger while the gate is open. */
private fun DrawScope.drawAura(f: WingFrame, art: ShieldArt) {
    // With the gate closed the aura keeps 0.3 of its strength. Fully open gives 1.0.
    val aura = f.beyondAlpha * f.gateAlpha * (0.3f + 0.7f * f.open)
    if (aura <= 0f) return
    val green = f.beyondGreen
    val center = Offset(0f, ShieldGeometry.STAGE_CY)
    // The working tint fades with green², so mid-fade the two overlap. At green=0.5, teal gets
    // 0.75×aura and verified gets 0.5×aura.
    val teal = aura * (1f - green * green)
    if (teal > 0f) {
        drawCircle(art.auraWorking, ShieldGeometry.AURA_R, center, teal)
    }
    if (green > 0f) {
        drawCircle(art.auraVerified, ShieldGeometry.AURA_R, center, aura * green)
    }
}

/** Four rays around the emblem, inked between two colours by `beyondGreen` and
 * faded by the gate. */
private fun DrawScope.drawShieldRays(f: WingFrame, art: ShieldArt) {
    val gate = f.gateAlpha
    if (gate <= 0f) return
    val ink = Color(WingInk.lerpArgb(ShieldInk.RAY, ShieldInk.RAY_VERIFIED, f.beyondGreen))
    val cy = ShieldGeometry.STAGE_CY
    for (i in 0 until 4) {
        val a = f.rayAlpha[i] * gate
        if (a <= 0f) continue
        val rad = Math.toRadians(ShieldGeometry.rayAngles[i].toDouble())
        val sx = sin(rad).toFloat()
        val cs = cos(rad).toFloat()
        // Angles run clockwise from straight up, because y points down. At 90° the ray points
        // right, and it spans radius 29 to 36.5.
        val from = Offset(sx * ShieldGeometry.RAY_INNER, cy - cs * ShieldGeometry.RAY_INNER)
        val to = Offset(sx * ShieldGeometry.RAY_OUTER, cy - cs * ShieldGeometry.RAY_OUTER)
        drawLine(ink, from, to, art.rayStroke.width, art.rayStroke.cap, alpha = a)
    }
}

/** Ground shadow under the emblem, scaled horizontally about its centre line. */
private fun DrawScope.drawShieldGround(f: WingFrame) {
    if (f.groundAlpha <= 0f) return
    // The pivot y=27.4 is the oval's vertical middle (26.3 + 2.2/2), so scaling only widens it in
    // place.
    withTransform({ scale(f.groundScaleX, 1f, Offset(0f, 27.4f)) }) {
        drawOval(
            Color(ShieldInk.GROUND),
            Offset(-SHIELD_GROUND_RX, 26.3f),
            Size(2f * SHIELD_GROUND_RX, 2.2f),
            f.groundAlpha
        )
    }
}

/**
 * Applies the emblem transform — the pair offset, then the beat scale about
 * y=27.2, grown slightly with the gate — and runs [block] inside it.
 */
inline fun DrawScope.withShieldBody(f: WingFrame, block: DrawScope.() -> Unit) {
    // grow runs from 0.94 with the gate closed to 1.0 with it fully open.
    val grow = 0.94f + 0.06f * f.gateAlpha
    withTransform({
        translate(f.pairTx, f.pairTy * SHIELD_BREATH_SHARE)
        translate(0f, 27.2f)
        scale(f.beatSx * grow, f.beatSy * grow, Offset.Zero)
        // This translate comes after the scale, so beatTy moves the body by beatTy×beatSy×grow.
        // The scale pivot stays at y=27.2.
        translate(0f, -27.2f + f.beatTy)
    }, block)
}

private fun DrawScope.drawEmblem(f: WingFrame, art: ShieldArt) {
    val g = f.gateAlpha
    if (g <= 0f) return
    withShieldBody(f) { drawEmblemBody(f, art, g) }
}

private fun DrawScope.drawEmblemBody(f: WingFrame, art: ShieldArt, g: Float) {
    // Map the emblem's art coordinates into the shield space.
    withTransform({
        // Together with the scale below, this maps emblem point (320, 331) to (0, 1.7), the centre
        // used by the aura and the rays.
        translate(ShieldGeometry.TX, ShieldGeometry.TY)
        scale(ShieldGeometry.SCALE, ShieldGeometry.SCALE, Offset.Zero)
    }) {
        drawPanelAndRim(f, art, g)
        drawBandAndV(f, art, g)
        if (f.lockAlpha > 0f) drawShieldLock(f)
        if (f.rippleProgress >= 0f) {
            // Ease-out ripple of the outline: grows about (320, 331) while fading.
            val p = f.rippleProgress
            // Example: p=0.5 gives e=0.75, grow=1.12 and alpha 0.1375×g. A negative rippleProgress
            // skips the ripple entirely.
            val e = 1f - (1f - p) * (1f - p)
            val grow = 1f + 0.16f * e
            withTransform({ scale(grow, grow, Offset(ShieldGeometry.CX, ShieldGeometry.CY)) }) {
                drawPath(art.outer, Color(ShieldInk.VERIFIED), alpha = 0.55f * (1f - p) * (1f - p) * g, style = art.rippleStroke)
            }
        }
    }
}

private fun DrawScope.drawPanelAndRim(f: WingFrame, art: ShieldArt, g: Float) {
    // Panel base.
    drawPath(art.panel, art.panelBrush, g)
    // Panel light, cross-fading from working to verified; reaches further while open.
    val light = f.beyondAlpha * g
    if (light > 0f) {
        val green = f.beyondGreen
        val reach = 0.55f + 0.45f * f.open
        // reach only shortens the working light. The verified light ignores open.
        val teal = light * reach * (1f - green * green)
        if (teal > 0f) drawPath(art.panel, art.panelLightWorking, teal)
        if (green > 0f) drawPath(art.panel, art.panelLightVerified, light * green)
    }
    // State glows on the panel; the working glow fades out as the V turns hollow.
    val lit = 1f - f.hollow
    // busyWave of 0 gives a factor of 0.25, and 1 gives 0.85. Full gold tint or full hollow
    // removes the glow.
    val busy = f.busy * (0.25f + 0.6f * f.busyWave) * (1f - f.tintGold) * lit * g
    if (busy > 0f) drawPath(art.panel, art.glowWorking, busy)
    if (f.glowGreen > 0f) drawPath(art.panel, art.glowVerified, f.glowGreen * g)
    if (f.glowGold > 0f) drawPath(art.panel, art.glowCaution, f.glowGold * g)
    if (f.glowRed > 0f) drawPath(art.panel, art.glowAlert, f.glowRed * g)

    // Recessed groove ring.
    drawPath(art.grooveRing, Color(0xFF030D0F), g)
    // Hairline, tinted toward caution and then alert as the rim state moves.
    drawPath(art.hairRing, art.hairBrush, g)
    val gold = 0.85f * f.tintGold
    val red = 0.9f * f.tintRed
    // Gold is scaled by (1 − red), so at tintRed=1 only 0.1 of the gold shows under the alert
    // tint.
    if (gold > 0f) drawPath(art.hairRing, Color(ShieldInk.CAUTION), gold * (1f - red) * g)
    if (red > 0f) drawPath(art.hairRing, Color(ShieldInk.ALERT), red * g)
    // Seam sweep: the working and caution filters, cross-faded by tintGold.
    val seamAlpha = f.seamLight * g
    if (seamAlpha > 0f) {
        val sweep = art.sweepBrush(f.sweep)
        // Clamping keeps both weights in 0..1, so the two sweeps always add up to seamAlpha.
        val gAmt = f.tintGold.coerceIn(0f, 1f)
        if (gAmt < 1f) drawPath(art.hairRing, sweep, seamAlpha * (1f - gAmt), colorFilter = art.sweepWorking)
        if (gAmt > 0f) drawPath(art.hairRing, sweep, seamAlpha * gAmt, colorFilter = art.sweepCaution)
    }
    // Steel ring.
    drawPath(art.steelRing, art.steelBrush, g)
    // Light edge of the rim.
    drawPath(art.rimLight, Color(0xFFF4EEDD), 0.45f * g)
}

private fun DrawScope.drawBandAndV(f: WingFrame, art: ShieldArt, g: Float) {
    val shadow = Color(ShieldInk.SHADOW)
    // Band with a dropped shadow and its bright inner edge.
    val armBand = f.armAlpha * g
    if (armBand > 0f) {
        withTransform({ translate(3f, 6f) }) {
            drawPath(art.band, shadow, 0.45f * armBand)
        }
        drawPath(art.band, art.bandBrush, armBand)
        drawPath(art.bandInnerEdge, Color(0xFFFFF0CC), 0.9f * armBand, style = art.bandEdgeStroke)
    }
    val open = f.torsoAlpha * g
    if (open <= 0f) return
    // headAlpha fades only the ribbon and the middle arm. The V and the side arms use show alone.
    val fade = f.headAlpha
    val show = open * (1f - f.hollow)
    // The V slides down from 36 units above as torsoAlpha rises.
    withTransform({ translate(0f, -36f * (1f - f.torsoAlpha)) }) {
        if (show > 0f) {
            // Dropped shadows, offset by (7, 9).
            withTransform({ translate(7f, 9f) }) {
                drawPath(art.ribbon, shadow, 0.45f * show * fade)
                drawPath(art.v, shadow, 0.45f * show)
                drawPath(art.middleArm, shadow, 0.45f * show * fade)
            }
            drawPath(art.ribbon, art.tealBrush, show * fade)
            drawPath(art.middleArm, art.goldMiddle, show * fade)
            drawPath(art.rightArm, art.goldRight, show)
            drawPath(art.leftArm, art.goldLeft, show)
            // Glints on the arms.
            drawPath(art.glintLeft, Color(0xFFFFF3D6), 0.75f * show, style = art.glintStroke)
            drawPath(art.glintRight, Color(0xFF6B4B20), 0.6f * show, style = art.glintStroke)
        }
        // Hollow outline of the V.
        if (f.hollow > 0f) drawPath(art.v, Color(ShieldInk.GOLD), open * f.hollow, style = art.hollowStroke)
    }
}

/**
 * Lock bar: a shadow, the bar itself and a bracket on each side, its width
 * scaled by `lockScale` about x=320.
 */
private fun DrawScope.drawShieldLock(f: WingFrame) {
    val a = f.lockAlpha * f.gateAlpha
    val pulse = f.lockScale
    // At lockScale 1 the bar spans x 144..496. The shadow is 4 wider on each side and drops 5
    // lower.
    val halfW = ShieldGeometry.LOCK_HALF * pulse
    val y = ShieldGeometry.LOCK_Y
    val h = ShieldGeometry.LOCK_THICK
    drawRoundRect(
        Color(ShieldInk.LOCK_SHADOW),
        Offset(ShieldGeometry.CX - halfW - 4f, y - h / 2f + 5f),
        Size(2f * halfW + 8f, h + 6f),
        CornerRadius(h / 2f + 3f),
        alpha = a
    )
    drawRoundRect(
        Color(ShieldInk.CAUTION),
        Offset(ShieldGeometry.CX - halfW, y - h / 2f),
        Size(2f * halfW, h),
        CornerRadius(h / 2f),
        alpha = a
    )
    val bracket = Color(ShieldInk.LOCK_BRACKET)
    for (side in 0 until 2) {
        // Brackets sit at ±0.78 of the half width, which is ±137.28 at lockScale 1.
        val cx = ShieldGeometry.CX + (if (side == 0) -1f else 1f) * 0.78f * halfW
        drawRoundRect(bracket, Offset(cx - 10f, y - h / 2f - 8f), Size(20f, h + 16f), CornerRadius(5f), alpha = a)
    }
}

/**
 * Route dots in a row under the emblem: tried routes, the current one with a
 * pulsing halo, and the routes still ahead as rings. The row is mirrored in RTL.
 */
private fun DrawScope.drawShieldDots(f: WingFrame, art: ShieldArt, rtl: Boolean) {
    val n = f.routeCount
    val a = f.dotsAlpha * f.gateAlpha
    if (n <= 0 || a <= 0f) return
    val dir = if (rtl) -1f else 1f // mirror the row in RTL
    val tried = Color(ShieldInk.ALERT)
    val current = Color(ShieldInk.WORKING)
    val ahead = Color(ShieldInk.CHAMPAGNE)
    for (i in 0 until n) {
        // The row is centered on x=0. For n=4 the offsets are −4.35, −1.45, 1.45 and 4.35, negated
        // in RTL.
        val xOff = dir * (i - (n - 1) / 2f) * 2.9f
        val c = Offset(xOff, 31.2f)
        when {
            // If routeIndex is at or past n every dot is drawn as tried. If it is negative every
            // dot is drawn as ahead.
            i < f.routeIndex -> drawCircle(tried, 0.55f, c, 0.8f * a)
            i == f.routeIndex -> {
                drawCircle(current, 1.45f, c, (0.12f + 0.16f * f.dotPulse) * a)
                drawCircle(current, 0.72f, c, a)
            }
            else -> drawCircle(ahead, 0.55f, c, 0.6f * a, style = art.dotRingStroke)
        }
    }
}

/**
 * Draws the panel, rim, band and V at full gate, fitting the 424×494 emblem
 * bounds into the draw size, centered and keeping the aspect.
 */
fun DrawScope.drawShieldFitted(frame: WingFrame, art: ShieldArt) {
    val bw = 424f
    val bh = 494f
    val w = size.width
    val h = size.height
    if (w <= 0f || h <= 0f) return
    val s = minOf(w / bw, h / bh)
    // With the bounds starting at (108, 84), the centre is (320, 331), the same pivot the ripple
    // uses.
    val cx = ShieldGeometry.LEFT + bw / 2f
    val cy = ShieldGeometry.TOP + bh / 2f
    withTransform({
        translate(w / 2f, h / 2f)
        scale(s, s, Offset.Zero)
        translate(-cx, -cy)
    }) {
        // Gate strength is fixed at 1, so gateAlpha has no effect here. The lock and the ripple
        // are never drawn.
        drawPanelAndRim(frame, art, 1f)
        drawBandAndV(frame, art, 1f)
    }
}
