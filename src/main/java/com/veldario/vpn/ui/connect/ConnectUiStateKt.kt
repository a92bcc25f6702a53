@file:JvmName("ConnectUiStateKt")

package com.veldario.vpn.ui.connect

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Supplies the current wall-clock time in epoch millis, as a function so it
 * can be read on demand.
 */
val LocalWallClock: ProvidableCompositionLocal<() -> Long> =
    staticCompositionLocalOf<() -> Long> { System::currentTimeMillis }
