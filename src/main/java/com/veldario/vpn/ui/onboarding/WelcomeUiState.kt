package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.store.GiftUi

// Input-state snapshot for Welcome's render logic.
@Immutable
data class WelcomeUiState(
    val clipboardLink: String? = null,
    val online: Boolean = true,
    val gift: GiftUi.Offer? = null,
    val giftLinked: Boolean = false,
)
