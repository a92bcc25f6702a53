package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body of `POST /api/v0/app/events`: one ad impression or click. */
@Serializable
data class AppEventRequest(
    val kind: String,
    @SerialName("dedup_key") val dedupKey: String,
    val event: String,
) {
    override fun toString(): String =
        "AppEventRequest(kind=${safeDebug(kind)}, dedupKeyPresent=${isPresent(dedupKey)}, event=${safeDebug(event)})"
}
