package com.veldario.vpn.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.Flow

/**
 * Collects this flow into [state], calling [onFirst] once after the first
 * value has been written.
 */
internal suspend fun <T> Flow<T>.collectToState(
    state: MutableState<T>,
    onFirst: (() -> Unit)? = null,
) {
    var first = true
    collect {
        state.value = it
        // State is written first, so onFirst sees it already holding the first value.
        if (first) {
            first = false
            onFirst?.invoke()
        }
    }
}
