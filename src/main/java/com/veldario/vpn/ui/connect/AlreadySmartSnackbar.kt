/*
 * Suspends while the snackbar host shows ConnectCopy.alreadySmart in the view model's language.
 */
package com.veldario.vpn.ui.connect

import com.veldario.vpn.ui.shell.VeldarioAppViewModel

internal suspend fun showAlreadySmartSnackbar(vm: VeldarioAppViewModel) {
    vm.snackbarHostState.showSnackbar(ConnectCopy.alreadySmart.resolve(vm.language))
}
