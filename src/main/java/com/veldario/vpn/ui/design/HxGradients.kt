package com.veldario.vpn.ui.design

import androidx.compose.ui.graphics.Brush

/**
 * Reusable gradient builders. Call with the active [HxColors] so the brushes
 * follow the live theme.
 */
object HxGradients {
    /** The cold-metal ice gradient. */
    fun ice(colors: HxColors): Brush = Brush.linearGradient(
        colors = listOf(colors.iceStart, colors.iceEnd),
    )

    /** The wordmark's horizontal gradient. */
    fun wordmark(colors: HxColors): Brush = Brush.horizontalGradient(
        colors = listOf(colors.accent, colors.iceStart, colors.accent),
    )

    /**
     * A card face for a level: a vertical sheen from a lifted surface
     * to the level's own surface.
     */
    fun cardFace(colors: HxColors, level: HxLevel): Brush {
        val base = colors.level(level)
        // Both High and Highest lift to surface3, so they share a sheen top. The when has no else,
        // so a new HxLevel value must be mapped here before this compiles.
        val lift = when (level) {
            HxLevel.Ground -> colors.surface1
            HxLevel.Raised -> colors.surface2
            HxLevel.High, HxLevel.Highest -> colors.surface3
        }
        // A vertical gradient runs top to bottom, so the lifted colour sits at the top edge.
        return Brush.verticalGradient(colors = listOf(lift, base))
    }

    /** A top-lit edge: the glass highlight over a hairline. */
    fun edge(colors: HxColors, strong: Boolean = false): Brush = Brush.verticalGradient(
        colors = listOf(
            colors.glassHighlight.compositeOver(
                if (strong) colors.hairlineStrong else colors.hairline,
            ),
            if (strong) colors.hairlineStrong else colors.hairline,
        ),
    )
}
