package com.veldario.vpn.ui.renew

import androidx.compose.runtime.Stable

/**
 * What the user can do from the hand-off screens. Every action defaults to doing nothing.
 */
@Stable
class RenewHandoffActions(
    /** Open the renewal bot in Telegram. */
    val onOpenTelegram: () -> Unit = {},
    /** Open the renewal website. */
    val onOpenWebsite: () -> Unit = {},
    /** Pay inside the app. */
    val onPayInApp: () -> Unit = {},
    /** Check the renewal again. */
    val onCheckAgain: () -> Unit = {},
    /** "Check for renewal". */
    val onCheckRenewal: () -> Unit = {},
    /** "Done": close the flow once the renewal has landed. */
    val onDone: () -> Unit = {},
    /** Leave the hand-off. */
    val onDismiss: () -> Unit = {},
)
