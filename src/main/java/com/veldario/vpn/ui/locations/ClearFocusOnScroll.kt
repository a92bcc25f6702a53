/*
 * Collects booleans and clears the FocusManager's focus each time true arrives; false is ignored.
 */
package com.veldario.vpn.ui.locations

import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.flow.FlowCollector

private class ClearFocusOnScroll(private val focus: FocusManager) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) focus.clearFocus()
    }
}
