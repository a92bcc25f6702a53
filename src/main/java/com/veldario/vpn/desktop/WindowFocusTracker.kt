package com.veldario.vpn.desktop

import androidx.compose.runtime.MutableState

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/** Keeps the window-focused state in step with AWT focus; a minimised window counts as unfocused. */
internal class WindowFocusTracker(
    private val windowFocused: MutableState<Boolean>,
) : WindowAdapter() {
    override fun windowGainedFocus(e: WindowEvent?) { windowFocused.value = true }

    override fun windowLostFocus(e: WindowEvent?) { windowFocused.value = false }

    /**
     * Minimising also clears focus, so a minimised window never reads as focused.
     */
    override fun windowIconified(e: WindowEvent?) { windowFocused.value = false }
}
