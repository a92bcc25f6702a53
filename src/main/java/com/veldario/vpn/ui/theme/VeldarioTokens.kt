package com.veldario.vpn.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The full Veldario palette.
 */
@Immutable
data class VeldarioTokens(
    val background: Color,
    val surface: Color,
    val surfaceSoft: Color,
    val surfaceDeep: Color,
    val text: Color,
    val strong: Color,
    val muted: Color,
    val faint: Color,
    val line: Color,
    val wash: Color,
    val accent: Color,
    val accentText: Color,
    val ink: Color,
    val gradStart: Color,
    val gradEnd: Color,
    val success: Color,
    val successSoft: Color,
    val warning: Color,
    val red: Color,
    val auroraTop: Color,
    val auroraBottom: Color,
    val isDark: Boolean,
    // Chart line and glow colours, with defaults when not given.
    val chart: Color = Color(0xFF35B6E0),
    val chartGlow: Color = Color(0xFF7FD6F2),
)
