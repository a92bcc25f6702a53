package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Immutable

/** Снимок, из которого рендерится экран-подсказка. */
@Immutable
internal data class VpnPrimerState(
    /** Название сервиса, показываемое на экране. */
    val serviceName: String,
    /** true, если уведомления заблокированы. */
    val notificationsBlocked: Boolean = false,
)
