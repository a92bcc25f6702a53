package com.veldario.vpn.ui.locations

import androidx.compose.runtime.Stable

/**
 * The speed-test sheet's callbacks.
 */
@Stable
class SpeedTestSheetActions(
    val onPingTest: () -> Unit = {},
    val onSpeedTest: () -> Unit = {},
    val onCancel: () -> Unit = {},
    val onConnectFastest: (subscriptionId: String) -> Unit = {},
    val onDisconnect: () -> Unit = {},
    /** The sheet's close action. */
    val onDismiss: () -> Unit = {},
)
