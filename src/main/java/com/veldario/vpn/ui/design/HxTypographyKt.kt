/*
 * Builds the app's single type scale and exposes it to composables through a static composition
 * local. Every role is made by hxStyle, which fixes the font family, zero letter spacing, the
 * shared platform style and centered line height, and turns on tabular figures when asked. The
 * mono role then replaces only the font family with copy, so it keeps every other hxStyle setting.
 */
@file:JvmName("HxTypographyKt")

package com.veldario.vpn.ui.design

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp

import com.veldario.vpn.ui.theme.vazirmatnFontFamily

/**
 * Passing null here is the same as TextStyle's default platform style; the name lets every role
 * share one value.
 */
private val NoFontPadding: PlatformTextStyle? = null
/**
 * Center splits the extra line height above and below the glyphs. With Trim.None nothing is cut
 * from the first or last line. For example, body text at 15sp in a 26sp line gets about 5.5sp of
 * space on each side.
 */
private val CenteredLines: LineHeightStyle = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)

/**
 * The app's type scale. Every role but mono uses [vazirmatnFontFamily]; size,
 * line height and weight are set per role, letter spacing is 0 for all.
 *
 * Tabular numerics (`tnum`) are opt-in via [HxTypography.numeric] and
 * [HxTypography.displayNumber].
 */
val HxTypeScale: HxTypography = HxTypography(
    display = hxStyle(size = 34, lineHeight = 44, weight = FontWeight.ExtraBold),
    // Same size, weight and line height as display, with tabular figures.
    displayNumber = hxStyle(
        size = 34, lineHeight = 44, weight = FontWeight.ExtraBold, tabular = true,
    ),
    headline = hxStyle(size = 24, lineHeight = 36, weight = FontWeight.Bold),
    titleLarge = hxStyle(size = 20, lineHeight = 30, weight = FontWeight.SemiBold),
    title = hxStyle(size = 17, lineHeight = 26, weight = FontWeight.SemiBold),
    body = hxStyle(size = 15, lineHeight = 26, weight = FontWeight.Normal),
    bodyStrong = hxStyle(size = 15, lineHeight = 26, weight = FontWeight.Medium),
    bodySmall = hxStyle(size = 13, lineHeight = 22, weight = FontWeight.Normal),
    label = hxStyle(size = 14, lineHeight = 20, weight = FontWeight.SemiBold),
    caption = hxStyle(size = 12, lineHeight = 18, weight = FontWeight.Medium),
    numeric = hxStyle(size = 15, lineHeight = 22, weight = FontWeight.Medium, tabular = true),
    captionEmph = hxStyle(size = 12, lineHeight = 18, weight = FontWeight.SemiBold),
    micro = hxStyle(size = 11, lineHeight = 16, weight = FontWeight.Medium),
    labelXXS = hxStyle(size = 10, lineHeight = 14, weight = FontWeight.SemiBold),
    mono = hxStyle(size = 13, lineHeight = 20, weight = FontWeight.Normal).copy(fontFamily = FontFamily.Monospace),
)

/**
 * Reading this without a provider returns HxTypeScale. Because it is static, providing a new value
 * recomposes the whole subtree below the provider instead of only the places that read it.
 */
val LocalHxTypography: ProvidableCompositionLocal<HxTypography> = staticCompositionLocalOf { HxTypeScale }

/**
 * Converts the integer size and line height to sp. When tabular is true it sets the "tnum" font
 * feature; otherwise it passes null and the font's default figures apply.
 */
private fun hxStyle(
    size: Int,
    lineHeight: Int,
    weight: FontWeight,
    tabular: Boolean = false,
) = TextStyle(
    fontFamily = vazirmatnFontFamily,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
    letterSpacing = 0.sp,
    fontFeatureSettings = if (tabular) "tnum" else null,
    platformStyle = NoFontPadding,
    lineHeightStyle = CenteredLines,
)
