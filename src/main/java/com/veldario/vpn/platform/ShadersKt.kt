package com.veldario.vpn.platform

import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.asComposeShader
import androidx.compose.ui.graphics.skiaShader
import org.jetbrains.skia.Matrix33

/**
 * Returns this shader scaled by (sx, sy) about the point (px, py).
 */
fun Shader.scaledAbout(sx: Float, sy: Float, px: Float, py: Float): Shader {
    val skia = skiaShader
    // The translation keeps (px, py) fixed: with sx = 2, px = 10, x' = 2·10 + (10 − 20) = 10.
    val m = Matrix33(
        sx, 0f, px - sx * px,
        0f, sy, py - sy * py,
        0f, 0f, 1f,
    )
    return skia.makeWithLocalMatrix(m).asComposeShader()
}

/**
 * Returns this shader rotated by [degrees] about the point (px, py).
 */
fun Shader.rotatedAbout(degrees: Float, px: Float, py: Float): Shader {
    val skia = skiaShader
    val a = Math.toRadians(degrees.toDouble())
    val c = Math.cos(a).toFloat()
    val n = Math.sin(a).toFloat()
    // Rotation about the origin wrapped in a shift to and from the pivot, so (px, py) maps to
    // itself.
    val m = Matrix33(
        c, -n, px - c * px + n * py,
        n, c, py - n * px - c * py,
        0f, 0f, 1f,
    )
    return skia.makeWithLocalMatrix(m).asComposeShader()
}
