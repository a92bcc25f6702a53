package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Stable

/** Шесть колбэков приветственного экрана. */
@Stable
class WelcomeActions(
    /** Передаёт введённую ссылку дальше. */
    val onAddLink: (String?) -> Unit = {},
    val onTelegram: () -> Unit = {},
    val onFreeTest: () -> Unit = {},
    val onSignIn: () -> Unit = {},
    val onLater: () -> Unit = {},
    val onGift: () -> Unit = {},
)
