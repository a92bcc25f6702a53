/*
 * Keeps StoreVault state in one field: save overwrites it, and load returns the last saved or
 * constructor value.
 */
package com.veldario.vpn.core.store

/** Хранит состояние только в памяти. */
class InMemoryStoreVault(private var state: StoreVaultState = StoreVaultState()) : StoreVault {
    override fun load(): StoreVaultState = state
    override fun save(state: StoreVaultState) {
        this.state = state
    }
}
