@file:JvmName("HxColorsKt")

package com.veldario.vpn.ui.design

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The active design-token palette. Composables read this
 * (`LocalHxColors.current`) so the same code paints in the active brand.
 */
val LocalHxColors: ProvidableCompositionLocal<HxColors> = staticCompositionLocalOf { HxColors.current }
