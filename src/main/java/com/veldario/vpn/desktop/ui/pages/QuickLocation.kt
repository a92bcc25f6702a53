/*
 * Immutable value for one location entry: key, country code, localized name, and current and
 * available flags.
 */
package com.veldario.vpn.desktop.ui.pages

import androidx.compose.runtime.Immutable

import com.veldario.vpn.ui.copy.Copy

@Immutable
data class QuickLocation(
    val key: String,
    val countryCode: String,
    val name: Copy,
    val current: Boolean,
    val available: Boolean,
)
