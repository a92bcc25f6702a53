package com.veldario.vpn.core.config

import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.VpnProfile

/** Подписка и её профиль, пригодные для прогона бенчмарка. */
data class BenchmarkableConfig(
    val subscription: Subscription,
    val profile: VpnProfile,
)
