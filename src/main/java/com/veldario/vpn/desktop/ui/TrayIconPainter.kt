package com.veldario.vpn.desktop.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.painter.Painter
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxTone

/**
 * Draws the tray glyph: a rounded square filled with [HxColors.bg], the [wing] mark tinted white on
 * top of it, and a small state dot at the bottom-right corner.
 *
 * @param wing The mark drawn over the background; tinted white when drawn.
 * @param colors The theme palette, used for the background and the state dot.
 * @param tone The state dot: [HxTone.Idle] draws none, other tones the matching status tint.
 */
internal class TrayIconPainter(
    private val wing: Painter,
    private val colors: HxColors,
    private val tone: HxTone,
) : Painter() {

    override val intrinsicSize = Size(64f, 64f)

    override fun DrawScope.onDraw() {
        // Only the min dimension is used, so on a non-square canvas the glyph stays square,
        // anchored top-left.
        val s = size.minDimension

        // Full-canvas rounded square: the glyph's backdrop in the theme's background colour.
        drawRoundRect(
            color = colors.bg,
            size = Size(s, s),
            cornerRadius = CornerRadius(s * 0.22f),
        )

        // The wing, tinted white, drawn over the background.
        val inset = s * 0.14f
        // The wing's frame sits slightly higher than the side inset.
        val topBias = inset * 0.9f
        // With s = 64: inset 8.96, top 8.064, so the wing sits 0.896 higher than its side margin.
        translate(left = inset, top = topBias) {
            with(wing) {
                // Wing square is s minus both insets: 64 − 17.92 = 46.08.
                draw(
                    size = Size(s - inset * 2f, s - inset * 2f),
                    colorFilter = ColorFilter.tint(Color.White),
                )
            }
        }

        // State dot at the bottom-right corner: a tone-coloured dot ringed with the background
        // colour. Idle draws no dot.
        if (tone != HxTone.Idle) {
            val dotRadius = s * 0.16f
            // With s = 64: radius 10.24 and centre 53.248, so the dot reaches 63.488, just inside
            // the canvas.
            val edge = s - dotRadius * 1.05f
            val center = Offset(edge, edge)
            // The ring is drawn first, so the dot covers its middle and leaves a 0.35-radius band.
            // At 13.824 it reaches past s.
            drawCircle(color = colors.bg, radius = dotRadius * 1.35f, center = center)
            drawCircle(color = colors.tone(tone), radius = dotRadius, center = center)
        }
    }
}
