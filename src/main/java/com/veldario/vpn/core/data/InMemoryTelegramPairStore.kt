/*
 * Keeps at most one Telegram pairing in memory; save replaces it, and clear makes load return
 * null.
 */
package com.veldario.vpn.core.data

class InMemoryTelegramPairStore(
    private var pairing: TelegramPairing? = null,
) : TelegramPairStore {
    override fun load(): TelegramPairing? = pairing

    override fun save(pairing: TelegramPairing) {
        this.pairing = pairing
    }

    override fun clear() {
        pairing = null
    }
}
