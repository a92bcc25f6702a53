package com.veldario.vpn.ui.shell

/**
 * Sink для [AppEvent]: передаёт события в [VeldarioAppViewModel.emit].
 */
internal class AppEventSink(private val viewModel: VeldarioAppViewModel) : (AppEvent) -> Unit {
    /**
     * Forwards each event at once, with no buffering or filtering here.
     */
    override fun invoke(event: AppEvent) {
        viewModel.emit(event)
    }
}
