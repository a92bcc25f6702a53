/*
 * Fixed dp sizes for the design system, from a 1.dp hairline up to a 560.dp maximum content width.
 */
package com.veldario.vpn.ui.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Touch targets, icons, bars, flag sizes. */
object HxSize {
    /**
     * Holds the same 48.dp value as buttonMedium.
     */
    val touch: Dp = 48.dp
    val heroTouch: Dp = 72.dp
    val heroWing: Dp = 300.dp
    /**
     * Holds the same 72.dp value as heroTouch and bottomBar; each is a separate value, so changing
     * one leaves the others as they are.
     */
    val heroAnchorMax: Dp = 72.dp
    val splashWing: Dp = 240.dp
    val row: Dp = 56.dp
    val rowTall: Dp = 64.dp
    val buttonLarge: Dp = 56.dp
    val buttonMedium: Dp = 48.dp
    val buttonSmall: Dp = 36.dp
    val topBar: Dp = 64.dp
    val bottomBar: Dp = 72.dp
    val iconSmall: Dp = 16.dp
    val iconMedium: Dp = 20.dp
    val icon: Dp = 24.dp
    val iconLarge: Dp = 32.dp
    val leadingTile: Dp = 40.dp
    val flag: Dp = 28.dp
    val dot: Dp = 8.dp
    val hairline: Dp = 1.dp
    val selectionBorder: Dp = 2.dp
    val contentMaxWidth: Dp = 560.dp
}
