package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Stable

/** The callbacks the sign-in screen dispatches, bundled into one object. */
@Stable
class SignInActions(
        val onBack: () -> Unit = {},
        val onRetry: () -> Unit = {},
        val onEmail: (String) -> Unit = {},
    /** The embedded Telegram pairing's callbacks. */
        val pair: TelegramPairActions = TelegramPairActions(),
)
