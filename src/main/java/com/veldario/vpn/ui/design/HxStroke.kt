package com.veldario.vpn.ui.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Line widths: [thin] for borders, [hairline] and [line] in pixels for strokes drawn on a canvas.
 */
object HxStroke {
    val thin: Dp = 1.dp
    const val hairline: Float = 1f
    const val line: Float = 2f
}
