package com.veldario.vpn.ui.store

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * Marks the host window secure while this is shown, through [SecureWindows],
 * and releases it again on dispose.
 */
@Composable
fun SecureWhileShown() {
    // Keyed on Unit, so it acquires once on entering composition and releases once on leaving.
    DisposableEffect(Unit) {
        val held = SecureWindows.acquire(SecureWindows.hostWindow())
        onDispose { SecureWindows.release(held) }
    }
}
