package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.network.TelegramPairSession

/** Platform-provided side of the pairing flow. */
interface TelegramPairHost {
    /** Persists [session]; `false` = could not persist it. */
    suspend fun saveSession(session: TelegramPairSession): Boolean

    /** Finishes sign-in with a saved session. */
    suspend fun afterSignIn(session: TelegramPairSession)

    /** Called once pairing has been confirmed. */
    fun onConfirmed()

    /** Posts the system approval notification. */
    fun onApprovedInBackground()

    /** App foregrounded: tear down the approval notification. */
    fun onForeground()
}
