/*
 * Wraps the show-window step as a no-argument function value over both states. Each call checks
 * quitting first, and only then sets the window visible.
 */
package com.veldario.vpn.desktop

import androidx.compose.runtime.MutableState

private class ShowWindowAction(
    private val quitting: MutableState<Boolean>,
    private val windowVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = showWindow(quitting, windowVisible)
}

// Shows the window unless quitting has started.
private fun showWindow(quitting: MutableState<Boolean>, windowVisible: MutableState<Boolean>) {
    if (quitting.value) return
    windowVisible.value = true
}
