package com.veldario.vpn.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

import com.veldario.vpn.desktop.vpn.DesktopVpnService

import kotlinx.coroutines.CoroutineScope

/**
 * Tells the VPN service whether the app is in the foreground, and brings the window to the front
 * when it becomes visible.
 */
internal suspend fun CoroutineScope.syncWindowForeground(window: FrameWindowScope, windowVisible: MutableState<Boolean>) {
    // This is reported whether the window is visible or hidden, so the service also learns of
    // hiding.
    DesktopVpnService.appForeground = windowVisible.value
    // Only a visible window is raised and focused.
    if (windowVisible.value) {
        window.window.toFront()
        window.window.requestFocus()
    }
}
