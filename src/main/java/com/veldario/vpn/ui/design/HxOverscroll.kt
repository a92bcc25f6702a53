package com.veldario.vpn.ui.design

import androidx.compose.foundation.OverscrollEffect
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Wraps the platform overscroll effect in a [TapSafeOverscrollEffect];
 * returns null when the platform provides none.
 */
@Composable
fun rememberHxOverscrollEffect(): OverscrollEffect? {
    // With no platform effect there is nothing to wrap, so callers get null and show no
    // overscroll.
    val platform = rememberOverscrollEffect() ?: return null
    // Keyed on platform, so a new platform effect gets a fresh wrapper while the same one is
    // reused across recompositions.
    return remember(platform) { TapSafeOverscrollEffect(platform) }
}
