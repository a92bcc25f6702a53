/*
 * Undoes the window effect on disposal. It removes the focus tracker as both a focus listener and
 * a window listener, then saves the final window size.
 */
package com.veldario.vpn.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

private class WindowDisposable(
    private val scope: FrameWindowScope,
    private val listener: WindowFocusTracker,
    private val preferences: DesktopPreferences,
    private val windowState: WindowState,
) : DisposableEffectResult {
    override fun dispose() {
        scope.window.removeWindowFocusListener(listener)
        scope.window.removeWindowListener(listener)
        // Dp sizes are truncated to whole numbers, so a window of 800.7 by 600.2 is saved as 800
        // to 600.
        preferences.windowSize =
            windowState.size.width.value.toInt() to windowState.size.height.value.toInt()
    }
}
