package com.veldario.vpn.ui.copy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import java.time.ZoneId

/**
 * The ambient timezone preference. When none is provided it falls back to the device's default
 * zone; formatting here uses the zone itself.
 */
val LocalTimeZone: ProvidableCompositionLocal<ZoneId?> = staticCompositionLocalOf<ZoneId?> { null }

/**
 * A null LocalTimeZone means no zone was provided; the device default is then read again on every
 * access.
 */
@get:Composable
@get:ReadOnlyComposable
@get:JvmName("getCurrentTimeZone")
val currentTimeZone: ZoneId
    get() = LocalTimeZone.current ?: ZoneId.systemDefault()
