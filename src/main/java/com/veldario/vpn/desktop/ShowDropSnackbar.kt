package com.veldario.vpn.desktop

import com.veldario.vpn.desktop.ui.DesktopCopy
import com.veldario.vpn.ui.shell.VeldarioAppViewModel

/** Shows the translated drop feedback in the app snackbar. */
internal suspend fun showDropSnackbar(vm: VeldarioAppViewModel) {
    // Suspends until the snackbar is dismissed. The text uses the current language.
    vm.snackbarHostState.showSnackbar(DesktopCopy.dropBody.resolve(vm.language))
}
