/*
 * Spacing steps in dp, rising from 0 to 48, followed by three named values.
 */
package com.veldario.vpn.ui.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing scale for paddings, gaps and offsets. */
object HxSpace {
    val none: Dp = 0.dp
    val xxs: Dp = 2.dp
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 12.dp
    val lg: Dp = 16.dp
    val xl: Dp = 20.dp
    val xxl: Dp = 24.dp
    val xxxl: Dp = 32.dp
    val huge: Dp = 40.dp
    val giant: Dp = 48.dp
    /**
     * gutter, section and stack repeat xl, xxl and md by value only, so editing a step leaves them
     * unchanged.
     */
    val gutter: Dp = 20.dp
    val section: Dp = 24.dp
    val stack: Dp = 12.dp
}
