package com.veldario.vpn.ui.locations

import androidx.compose.runtime.Stable

/**
 * Bundles the configuration-share sheet's callbacks.
 */
@Stable
class ConfigShareActions(
    /** Open the server link in another app. */
    val onOpenElsewhere: () -> Unit = {},
    /** Share the server link. */
    val onShare: () -> Unit = {},
    /** Copy the server link. */
    val onCopy: () -> Unit = {},
    /** Dismiss the sheet. */
    val onDismiss: () -> Unit = {},
)
