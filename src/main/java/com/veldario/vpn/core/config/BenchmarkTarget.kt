package com.veldario.vpn.core.config

import com.veldario.vpn.core.model.VpnProtocol
import com.veldario.vpn.core.telemetry.ConfigIdentity

/** Полностью идентифицированный кандидат прогона. */
data class BenchmarkTarget(
    val subscriptionId: String,
    val locationCode: String,
    val identity: ConfigIdentity,
    val configJson: String,
    val protocol: VpnProtocol = VpnProtocol.Unknown,
    val priorSuccessRate: Double? = null,
    val priorAttempts: Int = 0,
)
