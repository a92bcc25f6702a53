/*
 * Draws small circular country flags in Compose from code rather than images. Art lives in a
 * private map from a trimmed, upper-cased two-letter code to a DrawScope lambda. Many entries come
 * from the shared hStripes, vStripes and nordic factories, and the rest paint rectangles, paths,
 * circles, stars and crescents directly, each sized as a fraction of the current draw area. HxFlag
 * looks up the painter and runs it in a cached draw block inside a clipped, bordered circle; when
 * the code has no entry it shows a tinted pin on a surface fill instead. hasBundledFlag uses the
 * same normalisation, so callers can check beforehand whether art exists.
 */
package com.veldario.vpn.ui.design

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Shared by several painters below, so a change here alters every entry that names them.
 */
private val White = Color(0xFFFFFFFF)
private val Navy = Color(0xFF012169)
private val Black = Color(0xFF111111)

/**
 * Per-country art, keyed by the upper-case two-letter country code. Every measurement is a
 * fraction of the flag's own width/height, so the art scales to whatever size the caller passes.
 */
private val FlagPainters: Map<String, DrawScope.() -> Unit> = mapOf(
    "DE" to hStripes(Black, Color(0xFFDD0000), Color(0xFFFFCE00)),
    "NL" to hStripes(Color(0xFFAE1C28), White, Color(0xFF21468B)),
    "RU" to hStripes(White, Color(0xFF0039A6), Color(0xFFD52B1E)),
    "AT" to hStripes(Color(0xFFED2939), White, Color(0xFFED2939)),
    "LU" to hStripes(Color(0xFFED2939), White, Color(0xFF00A1DE)),
    "EE" to hStripes(Color(0xFF0072CE), Black, White),
    "LT" to hStripes(Color(0xFFFDB913), Color(0xFF006A44), Color(0xFFC1272D)),
    "LV" to {
        // The band covers 0.4 to 0.6 of the height over the full-area base; at a height of 20 px
        // it spans 8 to 12 px.
        drawRect(Color(0xFF9E3039))
        drawRect(White, Offset(0f, size.height * 0.4f), Size(size.width, size.height * 0.2f))
    },
    "AM" to hStripes(Color(0xFFD90012), Color(0xFF0033A0), Color(0xFFF2A800)),
    "PL" to hStripes(White, Color(0xFFDC143C)),
    "UA" to hStripes(Color(0xFF0057B7), Color(0xFFFFD700)),
    "FR" to vStripes(Color(0xFF0055A4), White, Color(0xFFEF4135)),
    "IT" to vStripes(Color(0xFF009246), White, Color(0xFFCE2B37)),
    "IE" to vStripes(Color(0xFF169B62), White, Color(0xFFFF883E)),
    "BE" to vStripes(Black, Color(0xFFFDDA24), Color(0xFFEF3340)),
    "RO" to vStripes(Color(0xFF002B7F), Color(0xFFFCD116), Color(0xFFCE1126)),
    "FI" to nordic(White, Color(0xFF003580)),
    "SE" to nordic(Color(0xFF006AA7), Color(0xFFFECC00)),
    "NO" to nordic(Color(0xFFBA0C2F), White, Color(0xFF00205B)),
    "DK" to nordic(Color(0xFFC8102E), White),
    "ES" to {
        // The overlay runs from 0.25 to 0.75 of the height, so the middle band is twice as tall as
        // each outer band.
        drawRect(Color(0xFFAA151B))
        drawRect(Color(0xFFF1BF00), Offset(0f, size.height * 0.25f), Size(size.width, size.height * 0.5f))
    },
    "PT" to {
        drawRect(Color(0xFFFF0000))
        // The left band takes 40% of the width, and the disc below is centred on that band's right
        // edge at x = 0.4 · width.
        drawRect(Color(0xFF006600), size = Size(size.width * 0.4f, size.height))
        drawCircle(
            Color(0xFFFFCC00),
            size.minDimension * 0.17f,
            Offset(size.width * 0.4f, size.height / 2),
        )
    },
    "CH" to {
        drawRect(Color(0xFFDA291C))
        // Both arm thickness and arm length come from the width alone, so the two overlapping
        // rectangles form an equal-armed plus only when the area is square.
        val arm = size.width * 0.18f
        val len = size.width * 0.56f
        drawRect(White, Offset(size.width / 2 - arm / 2, size.height / 2 - len / 2), Size(arm, len))
        drawRect(White, Offset(size.width / 2 - len / 2, size.height / 2 - arm / 2), Size(len, arm))
    },
    "GB" to {
        // Layer order matters: white diagonals, thinner diagonals on top of them, then the white
        // straight cross and finally the narrower straight cross, each layer covering the middle
        // of the one before. At width 24 the diagonal strokes are 4.8 and 1.68 px, and the
        // straight bars are 7.2 and 4.08 px.
        drawRect(Navy)
        val w = size.width; val h = size.height
        val diag = w * 0.2f
        drawLine(White, Offset(0f, 0f), Offset(w, h), diag)
        drawLine(White, Offset(w, 0f), Offset(0f, h), diag)
        drawLine(Color(0xFFC8102E), Offset(0f, 0f), Offset(w, h), diag * 0.35f)
        drawLine(Color(0xFFC8102E), Offset(w, 0f), Offset(0f, h), diag * 0.35f)
        val t = w * 0.3f
        drawRect(White, Offset(w / 2 - t / 2, 0f), Size(t, h))
        drawRect(White, Offset(0f, h / 2 - t / 2), Size(w, t))
        val r = w * 0.17f
        drawRect(Color(0xFFC8102E), Offset(w / 2 - r / 2, 0f), Size(r, h))
        drawRect(Color(0xFFC8102E), Offset(0f, h / 2 - r / 2), Size(w, r))
    },
    "US" to {
        // Thirteen equal stripes, with even indices taking the first colour, so stripes 0 and 12
        // match. The extra 0.5 px height laps into the next stripe, which paints over it. At
        // height 24 each stripe is about 1.85 px.
        val stripe = size.height / 13f
        for (i in 0 until 13) {
            drawRect(
                if (i % 2 == 0) Color(0xFFB22234) else White,
                Offset(0f, i * stripe),
                Size(size.width, stripe + 0.5f),
            )
        }
        val cantonW = size.width * 0.5f
        // The canton spans half the width and the top seven stripes.
        val cantonH = stripe * 7
        drawRect(Color(0xFF3C3B6E), size = Size(cantonW, cantonH))
        // A 3×3 grid of stars with centres at 0.22, 0.50 and 0.78 of the canton width and at 0.2,
        // 0.5 and 0.8 of its height.
        val r = cantonW * 0.07f
        for (row in 0 until 3) {
            for (col in 0 until 3) {
                drawStar(Offset(cantonW * (0.22f + col * 0.28f), cantonH * (0.2f + row * 0.3f)), r, White)
            }
        }
    },
    "CA" to {
        drawRect(White)
        // The two side bands each take a quarter of the width, leaving the middle half on the
        // white base.
        drawRect(Color(0xFFD80621), size = Size(size.width * 0.25f, size.height))
        drawRect(Color(0xFFD80621), Offset(size.width * 0.75f, 0f), Size(size.width * 0.25f, size.height))
        drawStar(
            Offset(size.width / 2, size.height * 0.52f),
            size.width * 0.2f,
            Color(0xFFD80621),
            points = 7,
        )
    },
    "AL" to {
        drawRect(Color(0xFFE41E20))
        val w = size.width; val h = size.height
        // An 18-vertex closed polygon mirrored about x = 0.5 (for example 0.4↔0.6 and 0.18↔0.82),
        // running from a top point at 0.3 of the height to a bottom point at 0.8, filled black.
        val eagle = Path().apply {
            moveTo(w * 0.5f, h * 0.3f)
            lineTo(w * 0.4f, h * 0.2f)
            lineTo(w * 0.34f, h * 0.24f)
            lineTo(w * 0.4f, h * 0.32f)
            lineTo(w * 0.18f, h * 0.3f)
            lineTo(w * 0.24f, h * 0.44f)
            lineTo(w * 0.3f, h * 0.52f)
            lineTo(w * 0.42f, h * 0.56f)
            lineTo(w * 0.4f, h * 0.7f)
            lineTo(w * 0.5f, h * 0.8f)
            lineTo(w * 0.6f, h * 0.7f)
            lineTo(w * 0.58f, h * 0.56f)
            lineTo(w * 0.7f, h * 0.52f)
            lineTo(w * 0.76f, h * 0.44f)
            lineTo(w * 0.82f, h * 0.3f)
            lineTo(w * 0.6f, h * 0.32f)
            lineTo(w * 0.66f, h * 0.24f)
            lineTo(w * 0.6f, h * 0.2f)
            close()
        }
        drawPath(eagle, Black)
    },
    "TR" to {
        drawRect(Color(0xFFE30A17))
        // The covering disc uses the field colour, so the crescent blends only if the bg argument
        // matches the rectangle underneath.
        drawCrescent(
            Offset(size.width * 0.42f, size.height / 2),
            size.width * 0.24f,
            White,
            Color(0xFFE30A17),
        )
        // With rotationDeg = 180 the first star point faces left, toward the crescent, instead of
        // up.
        drawStar(
            Offset(size.width * 0.66f, size.height / 2),
            size.width * 0.1f,
            White,
            rotationDeg = 180f,
        )
    },
    "AE" to {
        // hStripes returns a lambda, and invoking it with this paints the stripes on the current
        // scope before the left band is drawn over them.
        hStripes(Color(0xFF00732F), White, Black)(this)
        drawRect(Color(0xFFFF0000), size = Size(size.width * 0.28f, size.height))
    },
    "JP" to {
        drawRect(White)
        // With no centre given, drawCircle centres the disc in the draw area.
        drawCircle(Color(0xFFBC002D), size.minDimension * 0.28f)
    },
    "SG" to {
        hStripes(Color(0xFFEF3340), White)(this)
        // An offset of 0.35 instead of the default 0.28 pushes the covering disc further right.
        // Its left edge lands at −0.45·r rather than −0.52·r, so the crescent's widest part is
        // 0.55·r instead of 0.48·r.
        drawCrescent(
            Offset(size.width * 0.3f, size.height * 0.26f),
            size.width * 0.14f,
            White,
            Color(0xFFEF3340),
            0.35f,
        )
    },
    "HK" to {
        drawRect(Color(0xFFDE2910))
        // five petals rotated around the centre
        for (i in 0 until 5) {
            // Each copy is rotated i·72° about the centre. The oval spans 0.2 to 0.5 of the
            // height, so all five reach the centre and fan out around it.
            rotate(i * 72f, Offset(size.width / 2, size.height / 2)) {
                drawOval(
                    White,
                    Offset(size.width * 0.46f, size.height * 0.2f),
                    Size(size.width * 0.1f, size.height * 0.3f),
                )
            }
        }
    },
    "CN" to {
        drawRect(Color(0xFFDE2910))
        // A single five-point star in the upper-left area, with an outer radius of 0.15 of the
        // width.
        drawStar(
            Offset(size.width * 0.3f, size.height * 0.32f),
            size.width * 0.15f,
            Color(0xFFFFDE00),
        )
    },
    "KR" to {
        drawRect(White)
        val c = Offset(size.width / 2, size.height / 2)
        val r = size.minDimension * 0.22f
        // Compose measures angles clockwise from three o'clock, so a 180° start with a 180° sweep
        // fills the top half and the 0° start fills the bottom half. useCenter = true makes each
        // arc a filled half-disc within a square of side 2r around c.
        drawArc(Color(0xFFCD2E3A), 180f, 180f, true, Offset(c.x - r, c.y - r), Size(r * 2, r * 2))
        drawArc(Color(0xFF0047A0), 0f, 180f, true, Offset(c.x - r, c.y - r), Size(r * 2, r * 2))
    },
    "IN" to {
        hStripes(Color(0xFFFF9933), White, Color(0xFF138808))(this)
        // The Stroke style draws a ring rather than a disc: radius 0.1 and line width 0.03 of the
        // smaller dimension, centred in the area.
        drawCircle(
            Color(0xFF000080),
            size.minDimension * 0.1f,
            style = Stroke(width = size.minDimension * 0.03f),
        )
    },
    "IR" to {
        hStripes(Color(0xFF239F40), White, Color(0xFFDA0000))(this)
        drawCircle(Color(0xFFDA0000), size.minDimension * 0.09f)
    },
    "GE" to {
        drawRect(White)
        val t = size.width * 0.16f
        // One thickness taken from the width is used for both bars, so the vertical and horizontal
        // arms are equally thick.
        drawRect(Color(0xFFFF0000), Offset(size.width / 2 - t / 2, 0f), Size(t, size.height))
        drawRect(Color(0xFFFF0000), Offset(0f, size.height / 2 - t / 2), Size(size.width, t))
    },
    "AZ" to {
        hStripes(Color(0xFF00B5E2), Color(0xFFEF3340), Color(0xFF509E2F))(this)
        // bg matches the middle stripe, where the crescent sits at mid-height.
        drawCrescent(
            Offset(size.width * 0.47f, size.height / 2),
            size.width * 0.1f,
            White,
            Color(0xFFEF3340),
        )
    },
    "CZ" to {
        hStripes(White, Color(0xFFD7141A))(this)
        // A triangle from both left corners to the point at half width and mid-height, drawn over
        // the two stripes.
        val p = Path().apply {
            moveTo(0f, 0f)
            lineTo(size.width * 0.5f, size.height / 2)
            lineTo(0f, size.height)
            close()
        }
        drawPath(p, Color(0xFF11457E))
    },
    "KZ" to {
        drawRect(Color(0xFF00AFCA))
        // The disc sits slightly above centre, at 0.45 of the height.
        drawCircle(
            Color(0xFFFEC50C),
            size.minDimension * 0.16f,
            Offset(size.width / 2, size.height * 0.45f),
        )
    },
    "AU" to {
        drawRect(Navy)
        drawStar(Offset(size.width * 0.7f, size.height * 0.62f), size.width * 0.1f, White, points = 7)
        drawStar(Offset(size.width * 0.3f, size.height * 0.7f), size.width * 0.12f, White, points = 7)
    },
    "BR" to {
        drawRect(Color(0xFF009C3B))
        // A rhombus touching 0.1 and 0.9 of the width and 0.16 and 0.84 of the height, with a
        // centred disc drawn over it afterwards.
        val p = Path().apply {
            moveTo(size.width / 2, size.height * 0.16f)
            lineTo(size.width * 0.9f, size.height / 2)
            lineTo(size.width / 2, size.height * 0.84f)
            lineTo(size.width * 0.1f, size.height / 2)
            close()
        }
        drawPath(p, Color(0xFFFFDF00))
        drawCircle(Color(0xFF002776), size.minDimension * 0.18f)
    },
    "MX" to vStripes(Color(0xFF006847), White, Color(0xFFCE1126)),
    "QA" to {
        drawRect(Color(0xFF8A1538))
        // A left band over the full base. BH and OM below follow the same base-then-band order
        // with widths 0.3.
        drawRect(White, size = Size(size.width * 0.34f, size.height))
    },
    "BH" to {
        drawRect(Color(0xFFCE1126))
        drawRect(White, size = Size(size.width * 0.3f, size.height))
    },
    "OM" to {
        hStripes(White, Color(0xFFDB161B), Color(0xFF008000))(this)
        drawRect(Color(0xFFDB161B), size = Size(size.width * 0.3f, size.height))
    },
    "SA" to {
        drawRect(Color(0xFF006C35))
        // A horizontal stroke from 0.25 to 0.75 of the width at 0.64 of the height, 0.05 of the
        // height thick.
        drawLine(
            White,
            Offset(size.width * 0.25f, size.height * 0.64f),
            Offset(size.width * 0.75f, size.height * 0.64f),
            size.height * 0.05f,
        )
    },
)

/**
 * Renders the bundled flag for [countryCode] in a circle, or a quiet `surface-3` tile with the
 * `locations` pin when there is no painter for it. The flag is decorative, so its semantics are
 * cleared.
 */
@Composable
fun HxFlag(countryCode: String, modifier: Modifier = Modifier, size: Dp = HxSize.flag) {
    // Read during composition and captured by the fallback draw lambda and the icon tint.
    val colors = Hx.colors
    // Normalising here exactly as hasBundledFlag does keeps the two in agreement; " de " becomes
    // "DE". Kotlin's uppercase() ignores the device locale.
    val painter = FlagPainters[countryCode.trim().uppercase()]
    // clip makes the painters' full-rectangle fills circular. clearAndSetSemantics {} also removes
    // the semantics of all children, including the fallback icon.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .border(HxSize.hairline, colors.hairlineStrong, CircleShape)
            .clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        if (painter != null) {
            // The inner box has the same size, so the painter's fractions refer to the full flag.
            // drawWithCache keeps the draw block until the size or any state it reads changes.
            Box(modifier = Modifier.size(size).drawWithCache { onDrawBehind { painter() } })
        } else {
            // Fallback (no bundled flag): a quiet pin on the surface-3 tile.
            Box(modifier = Modifier.size(size).drawWithCache { onDrawBehind { drawRect(colors.surface3) } })
            // The pin fills 62% of the tile, which is 12.4 dp on a 20 dp flag. contentDescription
            // is null because the parent's semantics are cleared anyway.
            Icon(
                imageVector = HxIcons.locations,
                contentDescription = null,
                modifier = Modifier.size(size * 0.62f),
                tint = colors.textMuted,
            )
        }
    }
}

/** True when [countryCode] has bundled flag art. */
fun hasBundledFlag(countryCode: String): Boolean = countryCode.trim().uppercase() in FlagPainters

/** Equal horizontal stripes, top to bottom; two stripes when [third] is null. */
private fun hStripes(first: Color, second: Color, third: Color? = null): DrawScope.() -> Unit {
    // listOfNotNull drops a null third colour, giving two or three stripes.
    val colors = listOfNotNull(first, second, third)
    return {
        // At height 24 with three colours each band is 8 px. The extra 0.5 px laps into the next
        // band, which paints over it.
        val h = size.height / colors.size
        colors.forEachIndexed { i, c -> drawRect(c, Offset(0f, i * h), Size(size.width, h + 0.5f)) }
    }
}

/** Equal vertical stripes, left to right; two stripes when [third] is null. */
private fun vStripes(first: Color, second: Color, third: Color? = null): DrawScope.() -> Unit {
    val colors = listOfNotNull(first, second, third)
    return {
        // Same split as hStripes across the width: three colours at width 30 give 10 px columns,
        // each 10.5 px wide.
        val w = size.width / colors.size
        colors.forEachIndexed { i, c -> drawRect(c, Offset(i * w, 0f), Size(w + 0.5f, size.height)) }
    }
}

/**
 * Nordic cross: horizontal arm at the vertical centre, vertical arm at `x = 0.4 · width`, arm
 * thickness `0.22 · height`, optional inner cross at half that thickness.
 */
private fun nordic(bg: Color, cross: Color, inner: Color? = null): DrawScope.() -> Unit = {
    drawRect(bg)
    val w = size.width
    val h = size.height
    val t = h * 0.22f
    val cx = w * 0.4f
    drawRect(cross, Offset(0f, h / 2 - t / 2), Size(w, t))
    drawRect(cross, Offset(cx - t / 2, 0f), Size(t, h))
    if (inner != null) {
        // The inner cross is drawn after the outer one and centred on the same lines, so a band of
        // the outer colour shows on each side. At height 20 the arms are 4.4 px and the inner bars
        // 2.2 px.
        val ti = t * 0.5f
        drawRect(inner, Offset(0f, h / 2 - ti / 2), Size(w, ti))
        drawRect(inner, Offset(cx - ti / 2, 0f), Size(ti, h))
    }
}

/** N-point star with inner radius `0.42 · outer`; the default rotation of −90° points it up. */
private fun DrawScope.drawStar(
    center: Offset,
    outer: Float,
    color: Color,
    points: Int = 5,
    rotationDeg: Float = -90f,
) {
    val path = Path()
    // Vertices alternate between the outer radius and 0.42 of it.
    val inner = outer * 0.42f
    // Uses 2·points vertices spaced 180/points degrees apart; five points gives 36° steps. At −90°
    // the first vertex points up, because screen y grows downward.
    for (i in 0 until points * 2) {
        val r = if (i % 2 == 0) outer else inner
        // Converts degrees to radians for cos and sin.
        val a = (rotationDeg + i * 180f / points) * PI.toFloat() / 180f
        val x = center.x + r * cos(a)
        val y = center.y + r * sin(a)
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, color)
}

/** Crescent: a [fg] disc covered by a smaller [bg] disc shifted right by `radius · offset`. */
private fun DrawScope.drawCrescent(
    center: Offset,
    radius: Float,
    fg: Color,
    bg: Color,
    offset: Float = 0.28f,
) {
    // The fg disc has to be drawn first, because the smaller bg disc is painted over it to cut out
    // the crescent.
    drawCircle(fg, radius, center)
    drawCircle(bg, radius * 0.8f, Offset(center.x + radius * offset, center.y))
}
