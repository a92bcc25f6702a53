package com.veldario.vpn.desktop

import androidx.compose.ui.window.FrameWindowScope

import com.veldario.vpn.core.data.RenderFallback
import com.veldario.vpn.desktop.ui.WindowChrome
import com.veldario.vpn.platform.FilePicker
import com.veldario.vpn.ui.design.HxColors

import java.awt.Dimension

import kotlinx.coroutines.CoroutineScope

/**
 * Minimum sizing, file dialog ownership and chrome colours for the window. The render API is
 * noted now and again whenever it changes.
 */
private suspend fun CoroutineScope.applyWindowFit(window: FrameWindowScope, windowFit: WindowFit.Fit) {
    // A failure while reading the render API must not skip the sizing and chrome setup below.
    runCatching {
        RenderFallback.noteRenderApi(window.window.renderApi.name)
        // The listener runs later, outside the outer runCatching, so it guards itself.
        window.window.onRenderApiChanged { runCatching { RenderFallback.noteRenderApi(window.window.renderApi.name) } }
    }
    // The user cannot shrink the window below the fit's minimum.
    window.window.minimumSize = Dimension(windowFit.minWidth, windowFit.minHeight)
    // Dialogs opened by the file picker are owned by this window.
    FilePicker.owner = window.window
    // Titlebar chrome follows the current theme colours.
    with(HxColors.current) { WindowChrome.apply(window.window, bg, textStrong, bgDeep) }
}
