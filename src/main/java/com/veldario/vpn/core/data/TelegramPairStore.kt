/*
 * Contract to load, save and clear a stored TelegramPairing; load may return null.
 */
package com.veldario.vpn.core.data

interface TelegramPairStore {
    fun load(): TelegramPairing?
    fun save(pairing: TelegramPairing)
    fun clear()
}
