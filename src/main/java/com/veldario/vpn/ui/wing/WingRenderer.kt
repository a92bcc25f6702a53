package com.veldario.vpn.ui.wing

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.min

/**
 * Renders one [WingFrame] into the current [DrawScope]. Feather geometry comes from
 * [WingGeometry]; shared paths, brushes and strokes come from [WingArt]. This layer only picks
 * layers, applies the per-frame transforms, and draws.
 */

/** Horizontal half-width of the seam-of-light streak. */
private const val SEAM_HALF = 4f

fun DrawScope.drawWing(frame: WingFrame, art: WingArt, rtl: Boolean, showStage: Boolean) {
    val w = size.width
    val h = size.height
    // An empty canvas would make the scale zero, so nothing is drawn.
    if (w <= 0f || h <= 0f) return

    // Fit the 100x61 design box, with the origin at the box centre lifted by 2.5.
    val s = min(w / WingGeometry.STAGE_WIDTH, h / WingGeometry.STAGE_HEIGHT)

    withTransform({
        translate(w / 2f, h / 2f)
        scale(s, s, Offset.Zero)
        // This shift is in design units because it follows the scale.
        translate(0f, -WingGeometry.STAGE_CENTER_Y)
    }) {
        // Calls run in paint order, so each layer covers the ones before it.
        if (showStage) drawStage(frame, art)
        drawGate(frame, art)
        drawPair(frame, art)
        drawGround(frame)
        drawLoose(frame, art)
        drawRouteDots(frame, art, rtl)
    }
}

/**
 * Backdrop: a soft shadow disc and two faint orbit ellipses, the orbits kept outside the gate
 * opening.
 */
private fun DrawScope.drawStage(f: WingFrame, art: WingArt) {
    if (f.stageAlpha <= 0f) return
    drawCircle(
        brush = art.stageShadowBrush,
        radius = 46f,
        center = Offset(0f, 14f),
        alpha = f.stageAlpha,
    )
    // Orbits are clipped out of the gate opening.
    withTransform({
        clipPath(art.gateInner, ClipOp.Difference)
    }) { drawOrbits(f.stageAlpha, art) }
}

private fun DrawScope.drawOrbits(a: Float, art: WingArt) {
    val color = Color(WingInk.ORBIT)
    drawOval(
        color,
        topLeft = Offset(-49f, 17.2f),
        size = Size(98f, 14.8f),
        alpha = 0.7f * a,
        style = art.orbitStroke,
    )
    drawOval(
        color,
        topLeft = Offset(-42f, 19f),
        size = Size(84f, 11.2f),
        alpha = a,
        style = art.orbitStroke,
    )
}

/**
 * The gate: sky, seam light, rays, doors and lock clipped to the arch opening, then the arch,
 * plinths and keystone drawn over it. The gate alpha scales every part.
 */
private fun DrawScope.drawGate(f: WingFrame, art: WingArt) {
    val ga = f.gateAlpha
    if (ga <= 0f) return

    withTransform({ clipPath(art.gateInner, ClipOp.Intersect) }) {
        // Sky seen through the opening: the plain sky fades out as the verified sky fades in.
        val beyondA = f.beyondAlpha * ga
        if (beyondA > 0f) {
            val green = f.beyondGreen
            val sky = Offset(WingGeometry.BEYOND_CX, WingGeometry.BEYOND_CY)
            // This cross-fades the two skies. At green = 0.5 the plain sky draws at 0.75 and the
            // verified sky at 0.5 of beyondA.
            val base = beyondA * (1f - green * green)
            if (base > 0f) drawCircle(art.beyondBrush, radius = WingGeometry.BEYOND_R, center = sky, alpha = base)
            if (green > 0f) {
                drawCircle(art.beyondVerifiedBrush, radius = WingGeometry.BEYOND_R, center = sky, alpha = beyondA * green)
            }
        }
        // The seam-of-light streak down the centre.
        val seamA = f.seamLight * ga
        if (seamA > 0f) {
            drawRect(
                art.seamBrush,
                topLeft = Offset(-SEAM_HALF, WingGeometry.DOOR_TOP),
                size = Size(2f * SEAM_HALF, 39.2f),
                alpha = seamA,
            )
        }
        // Ray colour blends from pale white toward green as the verified sky comes in.
        val rayInk = Color(WingInk.lerpArgb(WingInk.TEXT_STRONG, WingInk.GREEN_RAY, f.beyondGreen))
        for (i in 0 until 4) {
            val ra = f.rayAlpha[i] * ga
            if (ra <= 0f) continue
            // rayEnds holds x, y pairs, so ray i ends at entries 2i and 2i + 1.
            drawLine(
                rayInk,
                start = Offset(0f, WingGeometry.RAY_ORIGIN_Y),
                end = Offset(
                    WingGeometry.rayEnds[2 * i],
                    WingGeometry.rayEnds[2 * i + 1],
                ),
                strokeWidth = 0.7f,
                cap = StrokeCap.Round,
                alpha = ra,
            )
        }
        // Both doors, then the lock over them.
        drawDoor(f, art, mirror = false)
        drawDoor(f, art, mirror = true)
        if (f.lockAlpha > 0f) drawLock(f)
    }

    // Arch echo and arch outline, drawn over the opening.
    drawPath(art.archEcho, Color(WingInk.GLASS_BORDER), alpha = ga, style = art.echoStroke)
    drawPath(art.archMain, Color(f.archArgb), alpha = ga, style = art.archStroke)

    // Plinths under the arch, filled then outlined.
    val plinthInk = Color(WingInk.TEXT)
    val plinthLine = Color(WingInk.YELLOW_BORDER)
    drawPath(art.plinthLeft, plinthInk, alpha = ga)
    drawPath(art.plinthLeft, plinthLine, alpha = ga, style = art.outlineStroke)
    drawPath(art.plinthRight, plinthInk, alpha = ga)
    drawPath(art.plinthRight, plinthLine, alpha = ga, style = art.outlineStroke)

    // Keystone: glows, ripple, fill and outline.
    val keystone = Color(f.keystoneArgb)
    val glowCenter = Offset(0f, WingGeometry.KEYSTONE_CY)
    // The four glows layer independently, so several colours can show at once while blending.
    if (f.glowCyan > 0f) drawCircle(art.glowCyan, WingArt.GLOW_R, glowCenter, alpha = f.glowCyan * ga)
    if (f.glowGreen > 0f) drawCircle(art.glowGreen, WingArt.GLOW_R, glowCenter, alpha = f.glowGreen * ga)
    if (f.glowGold > 0f) drawCircle(art.glowGold, WingArt.GLOW_R, glowCenter, alpha = f.glowGold * ga)
    if (f.glowRed > 0f) drawCircle(art.glowRed, WingArt.GLOW_R, glowCenter, alpha = f.glowRed * ga)
    if (f.rippleProgress >= 0f) {
        val t = f.rippleProgress
        // This eases out: at t = 0.5 the ring is 75% grown (radius 7.45) while alpha falls to 0.55
        // × 0.25 ≈ 0.14. A negative progress means no ripple.
        val eased = 1f - (1f - t) * (1f - t)
        drawCircle(
            keystone,
            radius = 2.2f + 7f * eased,
            center = Offset(0f, WingGeometry.KEYSTONE_CY),
            alpha = 0.55f * (1f - t) * (1f - t) * ga,
            style = art.rippleStroke,
        )
    }
    if (f.keystoneFill > 0f) drawPath(art.keystone, keystone, alpha = f.keystoneFill * ga)
    if (f.keystoneOutline > 0f) {
        drawPath(
            art.keystone,
            Color(WingInk.KEYSTONE),
            alpha = f.keystoneOutline * ga,
            style = art.keystoneOutlineStroke,
        )
    }
}

/**
 * One gate door, drawn through a scale-and-shear matrix anchored at x = -12.8. [mirror] draws the
 * other door, flipped horizontally. The matrix in [WingArt] is reused so no per-draw allocation
 * is needed.
 */
private fun DrawScope.drawDoor(f: WingFrame, art: WingArt, mirror: Boolean) {
    val a = f.doorAlpha * f.gateAlpha
    val sx = f.doorScaleX
    val tn = f.doorSkewTan
    val ox = -WingGeometry.DOOR_WIDTH
    val m = art.doorMatrix
    // The matrix is shared by both doors, so every call rebuilds it from identity before writing
    // its entries.
    m.reset()
    // With Compose's [row, column] indexing this builds x' = sx·x + ox·(1 − sx) and y' = y + tn·(x
    // − ox). That scales and shears the door about x = ox, so its hinge edge stays put. For
    // example, with sx = 0.5 the point x = -12.8 stays at -12.8 and x = 0 moves to -6.4. With tn =
    // 0.1, x = 0 drops by 1.28.
    m[0, 0] = sx
    m[1, 0] = 0f
    m[3, 0] = ox - sx * ox
    m[0, 1] = tn
    m[1, 1] = 1f
    m[3, 1] = -tn * ox
    withTransform({ if (mirror) scale(-1f, 1f, Offset.Zero) }) {
        // The concat runs inside the mirror, so the mirrored door is sheared the same way and
        // hinges at x = +12.8.
        drawContext.canvas.concat(art.doorMatrix)

        // Door panel with two etched panel lines.
        drawPath(art.door, art.doorBrush, a)
        val doorLine = Color(WingInk.BORDER_STRONG)
        drawPath(art.door, doorLine, a, style = art.outlineStroke)
        drawLine(
            doorLine, Offset(-9.6f, -8f), Offset(-9.6f, 25.5f),
            strokeWidth = 0.18f, alpha = a,
        )
        drawLine(
            doorLine, Offset(-5.4f, -10f), Offset(-5.4f, 26f),
            strokeWidth = 0.18f, alpha = a,
        )
        // Ring pull.
        val pull = Color(WingInk.ACCENT_2)
        drawCircle(pull, radius = 0.65f, center = Offset(-2f, 9.5f), alpha = a)

        // Lit inner edge of the door, following the seam light.
        val rim = f.seamLight * f.gateAlpha
        // The rim follows seam light and gate alpha only, so it still shows when doorAlpha is
        // zero.
        if (rim > 0f) {
            val rimInk = Color(0xFF7FD6F2.toInt())
            drawLine(
                rimInk, Offset(-0.35f, WingGeometry.DOOR_TOP), Offset(-0.35f, WingGeometry.DOOR_BOTTOM),
                strokeWidth = 0.9f, alpha = 0.35f * rim,
            )
            drawLine(
                rimInk, Offset(-0.15f, WingGeometry.DOOR_TOP), Offset(-0.15f, WingGeometry.DOOR_BOTTOM),
                strokeWidth = 0.35f, alpha = 0.9f * rim,
            )
        }
    }
}

/**
 * The lock bar across the closed doors: a shadow, the bar itself and two brackets, all scaled
 * horizontally by [WingFrame.lockScale].
 */
private fun DrawScope.drawLock(f: WingFrame) {
    val a = f.lockAlpha * f.gateAlpha
    // s is the bar's half-width. At lockScale = 1 the bar spans ±8.4, the shadow extends 0.3
    // further on each side, and the brackets sit at ±6.6.
    val s = 8.4f * f.lockScale
    // Shadow, then the bar, then the brackets.
    val shadow = Color(0xFF0B2A57)
    drawRoundRect(shadow, Offset(-s - 0.3f, 8.45f), Size(2f * s + 0.6f, 2.1f),
        CornerRadius(1.05f, 1.05f), alpha = 0.55f * a)
    drawRoundRect(Color(WingInk.GOLD), Offset(-s, 8.75f),
        Size(2f * s, 1.5f), CornerRadius(0.75f, 0.75f), alpha = a)
    val bracket = Color(0xFFE0A93B)
    for (side in 0..1) {
        val bx = if (side == 0) -6.6f * f.lockScale else 6.6f * f.lockScale
        drawRoundRect(bracket, Offset(bx - 0.75f, 8.15f), Size(1.5f, 2.7f),
            CornerRadius(0.35f, 0.35f), alpha = a)
    }
}

// ── The conjoined pair ────────────────────────────────────────────────────────

private fun DrawScope.drawPair(f: WingFrame, art: WingArt) {
    // Beat scaling pivots on y ≈ 4.7, so points on that line keep their height while the pair
    // squashes and stretches.
    withTransform({
        translate(f.pairTx, f.pairTy)
        // Beat squash and stretch, scaled about the line y = 4.7.
        translate(0f, WingGeometry.PAIR_PIVOT_Y)
        scale(f.beatSx, f.beatSy, Offset.Zero)
        // The lift is applied after the scale, so beatTy moves the pair by beatTy × beatSy in
        // unscaled units.
        translate(0f, -WingGeometry.PAIR_PIVOT_Y + f.beatTy)
    }) {
        drawWingSide(f, art)
        // The second wing reuses the same feather state under an x flip, so both wings always pose
        // identically.
        withTransform({ scale(-1f, 1f, Offset.Zero) }) { drawWingSide(f, art) }
        // Tail feathers, then body and head over them.
        val ink = Color(WingInk.BORDER_STRONG)
        // Tail feathers 24 to 26 are drawn once, unmirrored, after both wings, so they sit over
        // the wing roots.
        for (i in 24..26) drawFeatherBody(f, art, i, ink)
        if (f.torsoAlpha > 0f) {
            drawPath(art.body, art.bodyBrush, f.torsoAlpha)
            drawPath(art.body, ink, f.torsoAlpha, style = art.outlineStroke)
        }
        if (f.headAlpha > 0f) {
            drawPath(art.head, art.headBrush, f.headAlpha)
            drawPath(art.head, ink, f.headAlpha, style = art.outlineStroke)
        }
    }
}

/**
 * One wing: for each of the 24 visible feathers an offset shadow, then the feather itself; the
 * arm goes on top.
 */
private fun DrawScope.drawWingSide(f: WingFrame, art: WingArt) {
    val shadow = Color(WingInk.SURFACE_DEEP)
    val ink = Color(WingInk.BORDER_STRONG)
    val wings = WingGeometry.allFeathers
    for (i in 0 until 24) {
        val a = f.featherAlpha[i]
        if (a <= 0f) continue
        // Shadow: the same blade, shifted down and right.
        val w = wings[i]
        val rot = w.angle + f.featherRotation[i]
        val sc = f.featherScale[i]
        withTransform({
            // The shadow offset is added before the rotation, so it does not turn with the
            // feather. On the mirrored wing it points down and left.
            translate(w.anchorX + 0.55f, w.anchorY + 0.9f + w.pivotY)
            rotate(rot, Offset.Zero)
            scale(sc, sc, Offset.Zero)
            translate(0f, -w.pivotY)
        }) { drawPath(art.featherBlades[i], shadow, alpha = a) }
        drawFeatherBody(f, art, i, ink)
    }

    if (f.armAlpha > 0f) {
        drawPath(art.arm, art.armBrush, f.armAlpha)
        drawPath(art.arm, ink, f.armAlpha, style = art.outlineStroke)
    }
}

/**
 * One feather at its rigged transform: blade fill, vane outline and rachis. Skipped at zero alpha.
 */
private fun DrawScope.drawFeatherBody(f: WingFrame, art: WingArt, i: Int, ink: Color) {
    val a = f.featherAlpha[i]
    if (a <= 0f) return
    val w = WingGeometry.allFeathers[i]
    val sc = f.featherScale[i]
    withTransform({
        // Rotation and scale pivot on the blade point (0, pivotY), placed at (bx, by + pivotY).
        translate(w.anchorX, w.anchorY + w.pivotY)
        rotate(w.angle + f.featherRotation[i], Offset.Zero)
        scale(sc, sc, Offset.Zero)
        translate(0f, -w.pivotY)
    }) {
        val blade = art.featherBlades[i]
        drawPath(blade, art.featherBrushes[i], alpha = a)
        drawPath(blade, ink, alpha = a, style = art.vaneStroke)
        drawLine(ink, Offset(0.6f, 0f), Offset(w.rachisEnd, 0f), 0.16f, StrokeCap.Round, alpha = a)
    }
}

/**
 * The ground shadow ellipse, stretched horizontally about its centre.
 */
private fun DrawScope.drawGround(f: WingFrame) {
    if (f.groundAlpha <= 0f) return
    // The pivot (0, 27.4) is the oval's centre, so the ellipse widens without shifting.
    withTransform({ scale(f.groundScaleX, 1f, Offset(0f, WingGeometry.GROUND_Y)) }) {
        drawOval(
            Color(WingInk.SURFACE_DEEP),
            topLeft = Offset(-15f, 26.3f),
            size = Size(30f, 2.2f),
            alpha = f.groundAlpha,
        )
    }
}

// ── Loose feathers ────────────────────────────────────────────────────────────

/**
 * The three loose feathers, each at its own position and rotation; invisible ones are skipped.
 */
private fun DrawScope.drawLoose(f: WingFrame, art: WingArt) {
    val fill = Color(WingInk.TEXT_STRONG)
    val ink = Color(WingInk.BORDER_STRONG)
    for (i in 0 until 3) {
        val a = f.looseAlpha[i]
        if (a <= 0f) continue
        withTransform({
            translate(f.looseX[i], f.looseY[i])
            rotate(f.looseRotation[i], Offset.Zero)
        }) {
            drawPath(art.looseBlade, fill, alpha = a)
            drawPath(art.looseBlade, ink, alpha = a, style = art.vaneStroke)
        }
    }
}

// ── Route dots ────────────────────────────────────────────────────────────────

/**
 * A centred row of route dots: routes already tried are small filled dots, the current one has a
 * pulsing halo, and those still ahead are rings. Nothing is drawn when there are no routes or the
 * row is invisible. [rtl] reverses the order.
 */
private fun DrawScope.drawRouteDots(f: WingFrame, art: WingArt, rtl: Boolean) {
    val n = f.routeCount
    val a = f.dotsAlpha * f.gateAlpha
    if (n <= 0 || a <= 0f) return
    val dir = if (rtl) -1f else 1f
    val done = Color(WingInk.RED)
    val current = Color(0xFF7FD6F2.toInt())
    val ahead = Color(WingInk.ACCENT_2)
    for (k in 0 until n) {
        // The dots are spaced 2.9 apart and centred on x = 0. For n = 4 they sit at ±1.45 and
        // ±4.35, and rtl only mirrors their order.
        val x = dir * (k - (n - 1) / 2f) * WingGeometry.DOTS_GAP
        val c = Offset(x, WingGeometry.DOTS_Y)
        // When routeIndex is n or more every dot draws as done. When it is negative every dot
        // draws as ahead.
        if (k < f.routeIndex) {
            drawCircle(done, 0.55f, c, alpha = 0.8f * a)
        } else if (k == f.routeIndex) {
            drawCircle(current, 1.45f, c, alpha = (0.12f + 0.16f * f.dotPulse) * a)
            drawCircle(current, 0.72f, c, alpha = a)
        } else {
            drawCircle(ahead, 0.55f, c, alpha = 0.6f * a, style = art.dotRingStroke)
        }
    }
}
