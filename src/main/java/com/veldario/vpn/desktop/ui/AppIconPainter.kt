package com.veldario.vpn.desktop.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.brand.BrandMark
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.wing.ShieldArt
import com.veldario.vpn.ui.wing.WingFrame
import com.veldario.vpn.ui.wing.drawShieldFitted

/**
 * The in-window artwork: the brand mark on a vertical `surface2 → bg` rounded
 * tile with the accent bloom (and a hairline at usable sizes).
 *
 * Foreground by mark, per [AppBrand.mark]:
 *  - [BrandMark.Shield] — the bundled brand shield ([drawShieldFitted] into a
 *    fresh `WingFrame`), inset from the tile edge;
 *  - otherwise — the caller's [wing] painter, tinted white, in a padded square.
 */
internal class AppIconPainter(
    private val wing: Painter,
    private val colors: HxColors = HxColors.current,
) : Painter() {

    /** A design-space size; [DrawScope.onDraw] scales to the real draw size. */
    override val intrinsicSize: Size = Size(256f, 256f)

    /** The shield foreground's art, built on first draw and reused afterwards. */
    private val shieldArt: ShieldArt by lazy { ShieldArt() }

    override fun DrawScope.onDraw() {
        // The tile is an s×s square at the origin, so in a non-square area the leftover space is
        // on the right or bottom. At 256, corner = 56.32.
        val s = size.minDimension
        val corner = CornerRadius(s * 0.22f)

        // Background tile and accent bloom.
        drawRoundRect(
            brush = Brush.verticalGradient(listOf(colors.surface2, colors.bg), 0f, s),
            cornerRadius = corner,
            size = Size(s, s),
        )
        drawRoundRect(
            brush = Brush.radialGradient(
                colors = listOf(colors.accent.copy(alpha = 0.30f), Color.Transparent),
                center = Offset(s * 0.5f, s * 0.55f),
                radius = s * 0.55f,
            ),
            cornerRadius = corner,
            size = Size(s, s),
        )
        // The hairline is drawn only at 32 px and up. Its width is s/128 but at least 1, so 256 →
        // 2 px and 64 → 1 px.
        if (s >= 32) {
            // The half-pixel offset and the 1 px smaller size keep a 1 px stroke inside the tile.
            drawRoundRect(
                color = colors.hairlineStrong,
                cornerRadius = corner,
                style = Stroke(width = (s / 128f).coerceAtLeast(1f)),
                size = Size(s - 1f, s - 1f),
                topLeft = Offset(0.5f, 0.5f),
            )
        }

        if (AppBrand.current.mark == BrandMark.Shield) {
            // Inset the shield from the tile edge; the inset is undone in a
            // `finally` so a throw can't leave the scope shifted.
            val lift = s * 0.11f
            // Insets 11% on each side. At 256, lift = 28.16, so the shield fits a square of about
            // 199.7.
            drawContext.transform.inset(left = lift, top = lift, right = lift, bottom = lift)
            try {
                drawShieldFitted(frame = WingFrame(), art = shieldArt)
            } finally {
                drawContext.transform.inset(left = -lift, top = -lift, right = -lift, bottom = -lift)
            }
            // The shield replaces the wing painter, so the wing is not drawn.
            return
        }

        // Pad the wing out of the tile edge, drawn in a square box.
        val pad = s * 0.15f
        // The top offset is 0.95 × pad, which sits the wing slightly high. At 256, pad = 38.4, top
        // = 36.48 and the box is 179.2.
        drawContext.transform.translate(left = pad, top = pad * 0.95f)
        try {
            with(wing) {
                // Pure white tint, no gradient.
                draw(
                    size = Size(s - 2f * pad, s - 2f * pad),
                    colorFilter = ColorFilter.tint(Color.White),
                )
            }
        } finally {
            // Must negate exactly the values from the translate above, or later drawing stays
            // shifted.
            drawContext.transform.translate(left = -pad, top = -pad * 0.95f)
        }
    }
}
