package com.veldario.vpn.ui.locations

import androidx.compose.runtime.MutableState
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.refreshAllSubscriptions

private suspend fun refreshSubscriptions(vm: VeldarioAppViewModel, refreshing: MutableState<Boolean>) {
    // finally resets refreshing even if the refresh throws or is cancelled.
    try {
        vm.refreshAllSubscriptions(true)
    } finally {
        refreshing.value = false
    }
}
