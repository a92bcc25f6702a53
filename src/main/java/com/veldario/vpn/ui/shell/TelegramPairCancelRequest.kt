/*
 * Invoking it passes the old pairing's code and secret to the controller API's cancel call.
 */
package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.data.TelegramPairing

internal class TelegramPairCancelRequest(
    private val controller: TelegramPairController,
    private val old: TelegramPairing
) {
    suspend operator fun invoke() = controller.api.cancel(old.code, old.secret)
}
