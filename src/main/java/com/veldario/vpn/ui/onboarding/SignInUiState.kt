package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Immutable

/** Screen input for the sign-in screen — the immutable slice the stateless body reads. */
@Immutable
data class SignInUiState(
        val fromWelcome: Boolean = false,
        val loadFailed: Boolean = false,
        val hasStoredSession: Boolean = false,
        val online: Boolean = true,
        val busy: Boolean = false,
        val message: String? = null,
    /** Embedded Telegram login step. */
        val pair: TelegramPairUiState = TelegramPairUiState(),
)
