/*
 * Invoking it forwards the given token to the controller API's revokeSession call.
 */
package com.veldario.vpn.ui.shell

internal class TelegramPairRevokeRequest(
    private val controller: TelegramPairController,
    private val token: String
) {
    suspend operator fun invoke() = controller.api.revokeSession(token)
}
