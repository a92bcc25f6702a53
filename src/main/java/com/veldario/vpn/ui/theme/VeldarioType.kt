/*
 * Builds the app's Material 3 typography on the Vazirmatn font family. Six font files are
 * registered, one per weight, and a helper turns a size, line height and weight into a TextStyle
 * on that family. VeldarioTypography calls the helper once per slot when it is first initialized.
 */
package com.veldario.vpn.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.sp

/**
 * Each Font is registered under its own weight, so a style's fontWeight selects the matching file,
 * from Normal through Black.
 */
val vazirmatnFontFamily = FontFamily(
    Font("font/vazirmatn_regular.ttf", weight = FontWeight.Normal),
    Font("font/vazirmatn_medium.ttf", weight = FontWeight.Medium),
    Font("font/vazirmatn_semibold.ttf", weight = FontWeight.SemiBold),
    Font("font/vazirmatn_bold.ttf", weight = FontWeight.Bold),
    Font("font/vazirmatn_extrabold.ttf", weight = FontWeight.ExtraBold),
    Font("font/vazirmatn_black.ttf", weight = FontWeight.Black),
)

// Platform style passed to every text style; left unset.
private var noFontPadding: PlatformTextStyle? = null

/**
 * The platform style is read when each style is built. VeldarioTypography is built once, so
 * assigning noFontPadding later does not change it. Letter spacing is always zero.
 */
private fun daybreakStyle(size: Int, lineHeight: Int, weight: FontWeight = FontWeight.Normal) =
    TextStyle(
        fontFamily = vazirmatnFontFamily,
        fontWeight = weight,
        fontSize = size.sp,
        letterSpacing = 0.sp,
        lineHeight = lineHeight.sp,
        platformStyle = noFontPadding,
    )

/**
 * Body styles keep the default Normal weight and get more line spacing than titles. For example,
 * bodyLarge sets 16 sp text on a 26 sp line, while titleMedium sets the same 16 sp on 22.
 * displaySmall and headlineLarge share identical values.
 */
val VeldarioTypography = Typography(
    displayLarge = daybreakStyle(40, 46, FontWeight.Black),
    displayMedium = daybreakStyle(34, 40, FontWeight.ExtraBold),
    displaySmall = daybreakStyle(30, 36, FontWeight.Bold),
    headlineLarge = daybreakStyle(30, 36, FontWeight.Bold),
    headlineMedium = daybreakStyle(24, 30, FontWeight.Bold),
    headlineSmall = daybreakStyle(20, 26, FontWeight.Bold),
    titleLarge = daybreakStyle(20, 26, FontWeight.SemiBold),
    titleMedium = daybreakStyle(16, 22, FontWeight.SemiBold),
    titleSmall = daybreakStyle(14, 20, FontWeight.SemiBold),
    bodyLarge = daybreakStyle(16, 26),
    bodyMedium = daybreakStyle(15, 24),
    bodySmall = daybreakStyle(13, 20),
    labelLarge = daybreakStyle(15, 20, FontWeight.SemiBold),
    labelMedium = daybreakStyle(12, 16, FontWeight.Medium),
    labelSmall = daybreakStyle(11, 14, FontWeight.Medium),
)
