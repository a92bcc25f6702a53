package com.veldario.vpn.ui.store

import androidx.compose.runtime.DisposableEffectResult

/** Leaves the order when the effect is disposed. */
private class LeaveOrderOnDispose(private val store: StoreController) : DisposableEffectResult {
    /**
     * Runs whenever the owning effect is disposed, including on leaving composition.
     */
    override fun dispose() = store.leaveOrder()
}
