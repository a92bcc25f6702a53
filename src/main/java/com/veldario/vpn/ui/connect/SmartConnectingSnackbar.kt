/*
 * Shows the smart-connecting snackbar with the given country in its country slot, resolved in the
 * view model's language.
 */
package com.veldario.vpn.ui.connect

import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.shell.VeldarioAppViewModel

internal suspend fun showSmartConnectingSnackbar(vm: VeldarioAppViewModel, country: Copy) {
    vm.snackbarHostState.showSnackbar(ConnectCopy.smartConnecting.with("country" to country).resolve(vm.language))
}
