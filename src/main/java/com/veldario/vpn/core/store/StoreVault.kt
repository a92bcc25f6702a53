package com.veldario.vpn.core.store

/**
 * Storage for the [StoreVaultState].
 */
interface StoreVault {

    /** Returns the saved state. */
    fun load(): StoreVaultState

    /** Persists [state], replacing any previous one. */
    fun save(state: StoreVaultState)
}
