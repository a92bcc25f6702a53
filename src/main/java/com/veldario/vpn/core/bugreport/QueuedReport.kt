package com.veldario.vpn.core.bugreport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One pending outbox entry: a snapshot of the report body to send, with its retry state.
 */
@Serializable
data class QueuedReport(
    val id: String,
    @SerialName("created_at") val createdAt: Long,
    val attempts: Int = 0,
    /** Time before which this entry is not (re)tried. 0 = no delay. */
    @SerialName("next_at") val nextAt: Long = 0L,
    val body: BugReportBody,
)
