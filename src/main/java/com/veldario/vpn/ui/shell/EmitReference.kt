package com.veldario.vpn.ui.shell

/**
 * A function reference to [VeldarioAppViewModel.emit].
 */
internal fun emitReference(viewModel: VeldarioAppViewModel): (AppEvent) -> Unit =
    viewModel::emit
