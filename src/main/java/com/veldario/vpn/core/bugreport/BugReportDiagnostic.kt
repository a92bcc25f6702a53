package com.veldario.vpn.core.bugreport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One structured diagnostic event included in a bug report.
 *  - [count] defaults to 1 when absent.
 *  - [message], [detail], [connectionPhase] and [networkType] are optional.
 */
@Serializable
data class BugReportDiagnostic(
    @SerialName("event_type") val eventType: String,
    val severity: String,
    val message: String? = null,
    val detail: String? = null,
    @SerialName("connection_phase") val connectionPhase: String? = null,
    @SerialName("network_type") val networkType: String? = null,
    val count: Int = 1,
    @SerialName("occurred_at") val occurredAt: Long,
)
