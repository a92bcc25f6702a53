package com.veldario.vpn.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** The surface color for a depth level. */
fun HxColors.level(level: HxLevel): Color = when (level) {
    HxLevel.Ground -> bg
    HxLevel.Raised -> surface1
    HxLevel.High -> surface2
    HxLevel.Highest -> surface3
}

// Source-over compositing of this color onto [background]; a fully transparent result is Color.Transparent.
internal fun Color.compositeOver(background: Color): Color {
    // Source-over alpha. A 0.10 wash over an opaque surface gives a = 0.10 + 1 × 0.90 = 1, so each
    // channel is 0.1 × fg + 0.9 × bg.
    val a = alpha + background.alpha * (1f - alpha)
    // Both inputs fully transparent would make the channel division below divide by zero.
    if (a == 0f) return Color.Transparent
    fun ch(fg: Float, bg: Float): Float = (fg * alpha + bg * background.alpha * (1f - alpha)) / a
    return Color(
        ch(red, background.red),
        ch(green, background.green),
        ch(blue, background.blue),
        a,
    )
}

/** Standard card: a brush face for the level plus an optional hairline edge. */
@Composable
fun Modifier.hxSurface(
    level: HxLevel = HxLevel.Raised,
    shape: Shape = HxShapes.card,
    hairline: Boolean = true,
    strongEdge: Boolean = false,
): Modifier {
    val c = Hx.colors
    // Keyed so the face brush is rebuilt only when the palette or level changes.
    val face = remember(c, level) { HxGradients.cardFace(c, level) }
    val edge = remember(c, strongEdge) { HxGradients.edge(c, strongEdge) }
    val withFill = this.background(face, shape)
    return if (hairline) withFill.border(HxSize.hairline, edge, shape) else withFill
}

/**
 * Glass fill with a hairline rim that is lighter at the top.
 */
@Composable
fun Modifier.hxGlass(shape: Shape = HxShapes.card): Modifier {
    val c = Hx.colors
    // Top edge catches the light, bottom falls away.
    val edge = remember(c) {
        // The highlight is composited over the hairline, so the top of the rim is never fainter
        // than the bottom.
        Brush.verticalGradient(
            listOf(
                c.glassHighlight.compositeOver(c.glassHairline),
                c.glassHairline,
            ),
        )
    }
    return this
        .background(c.glass, shape)
        .border(HxSize.hairline, edge, shape)
}

/**
 * A tinted container for a tone. Caution and alert get a warm wash composited over surface2 and
 * a bar on the leading edge; the other tones keep the soft tinted fill.
 */
@Composable
fun Modifier.hxToneSurface(tone: HxTone, shape: Shape = HxShapes.card): Modifier {
    val c = Hx.colors
    val toneColor = c.tone(tone)
    return when (tone) {
        // The clip keeps the leading bar and the unshaped wash inside the shape's corners. The bar
        // comes later in the chain, so it paints over the wash.
        HxTone.Caution, HxTone.Alert, HxTone.Warning, HxTone.Blocked, HxTone.Critical -> this
            .clip(shape)
            .background(toneColor.copy(alpha = WARM_WASH).compositeOver(c.surface2))
            .drawBehind {
                val barWidth = WARM_BAR.toPx()
                // Logical start, so the bar tracks the reading direction in RTL.
                val left = if (layoutDirection == LayoutDirection.Rtl) size.width - barWidth else 0f
                drawRect(
                    color = toneColor,
                    topLeft = Offset(left, 0f),
                    size = Size(barWidth, size.height),
                )
            }
            .border(
                HxSize.hairline,
                toneColor.copy(alpha = 0.4f),
                shape,
            )
        else -> this
            .background(c.toneSoft(tone), shape)
            .border(HxSize.hairline, toneColor.copy(alpha = 0.32f), shape)
    }
}

private val WARM_BAR = 3.dp

// Alpha of the caution/alert wash before it is composited over surface2.
private const val WARM_WASH = 0.10f

/**
 * A soft glow: a [color]-tinted shadow under [shape].
 */
fun Modifier.hxGlow(
    shape: Shape,
    color: Color,
    elevation: Dp = 14.dp,
): Modifier = shadow(
    elevation = elevation,
    shape = shape,
    clip = false,
    ambientColor = color,
    spotColor = color,
)

private const val GLOW_STRENGTH = 0.06f

/**
 * The page backdrop: the base color with two radial aurora blobs, one top-right and one
 * bottom-left, plus an optional GLOW_STRENGTH tone radial over the body. [glowLevel] is clamped
 * to 0..1 and read at draw time, so changing it never rebuilds the size-cached brushes.
 */
@Composable
fun Modifier.hxPageBackground(
    glowTone: HxTone? = null,
    glowLevel: () -> Float = { 1f },
): Modifier {
    val c = Hx.colors
    // The brushes are rebuilt only when the draw size changes. glowLevel is read only inside
    // onDrawBehind, so changing it just redraws.
    return this.background(c.bg).drawWithCache {
        val top = Brush.radialGradient(
            colors = listOf(c.auroraTop, Color.Transparent),
            center = Offset(size.width * 0.85f, -size.height * 0.08f),
            radius = size.maxDimension * 0.75f,
        )
        val bottom = Brush.radialGradient(
            colors = listOf(c.auroraBottom, Color.Transparent),
            center = Offset(size.width * 0.08f, size.height * 1.08f),
            radius = size.maxDimension * 0.65f,
        )
        val glow = glowTone?.let { tone ->
            Brush.radialGradient(
                colors = listOf(c.tone(tone).copy(alpha = GLOW_STRENGTH), Color.Transparent),
                center = Offset(size.width / 2f, size.height * 0.30f),
                radius = size.maxDimension * 0.55f,
            )
        }
        onDrawBehind {
            drawRect(top)
            drawRect(bottom)
            glow?.let { brush ->
                // Skip the draw outright while the faded glow is fully out.
                val level = glowLevel().coerceIn(0f, 1f)
                // Draw alpha multiplies the baked GLOW_STRENGTH. A level of 0.5 gives an effective
                // alpha of 0.03.
                if (level > 0f) drawRect(brush, alpha = level)
            }
        }
    }
}
