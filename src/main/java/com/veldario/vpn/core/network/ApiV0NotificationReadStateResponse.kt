/*
 * Wraps a read-state reply of scope, read ID strings and per-notification states, mapping JSON
 * keys api_version and read_ids.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both lists default to empty, so a reply omitting read_ids or states still decodes, yielding zero
 * counts.
 */
@Serializable
data class ApiV0NotificationReadStateResponse(
    @SerialName("api_version")
    val apiVersion: String,
    val scope: String,
    @SerialName("read_ids")
    val readIds: List<String> = emptyList(),
    val states: List<ApiV0NotificationReadState> = emptyList(),
) {
    /**
     * Logs only list sizes, never the IDs themselves.
     */
    override fun toString(): String =
        "ApiV0NotificationReadStateResponse(" +
            "apiVersion=${safeDebug(apiVersion)}, " +
            "scope=${safeDebug(scope)}, " +
            "readIdsCount=${readIds.size}, " +
            "statesCount=${states.size})"
}
