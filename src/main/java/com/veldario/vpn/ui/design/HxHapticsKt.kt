@file:JvmName("HxHapticsKt")

package com.veldario.vpn.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalHapticFeedback

/**
 * Hands back the [HxHaptics] vocabulary for the current composition,
 * remembered per haptic feedback instance.
 */
@Composable
fun rememberHxHaptics(): HxHaptics {
    val haptic = LocalHapticFeedback.current
    // Keyed on the haptic instance so a new provider replaces the wrapper.
    return remember(haptic) { HxHaptics(haptic) }
}
