package com.veldario.vpn.ui.account

import androidx.compose.runtime.Immutable

/** Снимок состояния экрана «Мои подписки». */
@Immutable
data class SubscriptionsUiState(
    val cards: List<SubscriptionCardUi> = emptyList(),
    val loading: Boolean = false,
    val loadError: Boolean = false,
    val offline: Boolean = false,
    val refreshingAll: Boolean = false,
    val qr: SubscriptionQrUi? = null,
)
