package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Stable

/** Колбэки экрана-подсказки перед запросом VPN-разрешения. */
@Stable
internal class VpnPrimerActions(
    val onContinue: () -> Unit = {},
    val onDismiss: () -> Unit = {},
    val onOpenNotificationSettings: () -> Unit = {},
)
