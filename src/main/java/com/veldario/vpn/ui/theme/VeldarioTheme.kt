/*
 * Builds the app theme from the brand palette in HxColors.current: a Material dark colour scheme
 * and the legacy VeldarioTokens palette, both derived from the same colours. VeldarioTheme
 * provides MaterialTheme, LocalHxColors and LocalVeldarioTokens together. Screens that read any of
 * the three therefore see matching colours.
 */
package com.veldario.vpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.LocalHxColors

/**
 * The older screens' palette, read from the live brand palette so both paint the same colours.
 */
val LocalVeldarioTokens: ProvidableCompositionLocal<VeldarioTokens> =
    staticCompositionLocalOf { veldarioTokens(HxColors.current, isDark = true) }

/**
 * The app's theme: the active brand's [HxColors], Material colours and [VeldarioTypography] built
 * from it, and [LocalVeldarioTokens]. Both brand palettes are night palettes; [darkTheme] is
 * carried to [VeldarioTokens.isDark].
 */
@Composable
fun VeldarioTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // The palette is read once here and used as the key for both derived values, so a palette
    // change rebuilds them.
    val colors = HxColors.current
    // Rebuilt when either the palette or darkTheme changes; the scheme below depends on colors
    // alone, so darkTheme reaches only tokens.isDark.
    val tokens = remember(colors, darkTheme) { veldarioTokens(colors, darkTheme) }
    val scheme = remember(colors) {
        darkColorScheme(
            primary = colors.accent,
            onPrimary = colors.onIce,
            secondary = colors.working,
            background = colors.bg,
            onBackground = colors.text,
            surface = colors.surface1,
            onSurface = colors.text,
            surfaceVariant = colors.surface2,
            onSurfaceVariant = colors.textMuted,
            error = colors.alert,
            outline = colors.hairlineStrong,
            outlineVariant = colors.hairline,
            scrim = colors.scrim,
        )
    }
    // The brand colours are provided inside MaterialTheme, so content sees the Material scheme and
    // both brand locals at once.
    MaterialTheme(colorScheme = scheme, typography = VeldarioTypography) {
        CompositionLocalProvider(
            LocalHxColors provides colors,
            LocalVeldarioTokens provides tokens,
            content = content,
        )
    }
}

/**
 * Maps each brand colour to its legacy token name; isDark is copied from the argument and never
 * derived from the colours.
 */
private fun veldarioTokens(c: HxColors, isDark: Boolean) = VeldarioTokens(
    background = c.bg,
    surface = c.surface1,
    surfaceSoft = c.surface2,
    surfaceDeep = c.bgDeep,
    text = c.text,
    strong = c.textStrong,
    muted = c.textMuted,
    faint = c.textFaint,
    line = c.hairline,
    wash = c.accentSoft,
    accent = c.accent,
    accentText = c.accentText,
    ink = c.onIce,
    gradStart = c.iceStart,
    gradEnd = c.iceEnd,
    success = c.verified,
    successSoft = c.verifiedSoft,
    warning = c.caution,
    red = c.alert,
    auroraTop = c.auroraTop,
    auroraBottom = c.auroraBottom,
    isDark = isDark,
)
