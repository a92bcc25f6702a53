package com.veldario.vpn.ui.shell

/**
 * A function reference to [VeldarioAppViewModel.navigate].
 */
internal fun navigateReference(viewModel: VeldarioAppViewModel): (AppDestination) -> Unit =
    viewModel::navigate
