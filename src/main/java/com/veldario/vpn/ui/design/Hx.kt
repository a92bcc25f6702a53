/*
 * Exposes the current theme colors, typography and motion policy, each read from its composition
 * local, through one object for composables.
 */
package com.veldario.vpn.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object Hx {
    val colors: HxColors
        @Composable
        @ReadOnlyComposable
        get() = LocalHxColors.current

    val type: HxTypography
        @Composable
        @ReadOnlyComposable
        get() = LocalHxTypography.current

    val motion: MotionPolicy
        @Composable
        @ReadOnlyComposable
        get() = LocalMotionPolicy.current
}
