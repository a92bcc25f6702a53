package com.veldario.vpn.core.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One server reachability + speed measurement.
 *
 * The wire tags are the [SerialName] values. Optional fields default to null when they were not
 * measured.
 */
@Serializable
data class SpeedSample(
    @SerialName("schema") val schema: Int = 1,
    @SerialName("config_key") val configKey: String,
    @SerialName("host") val host: String,
    @SerialName("port") val port: Int,
    @SerialName("protocol") val protocol: String,
    @SerialName("transport") val transport: String,
    @SerialName("remark") val remark: String,
    @SerialName("location_code") val locationCode: String? = null,
    @SerialName("latency_ms") val latencyMs: Long? = null,
    @SerialName("download_kbps") val downloadKbps: Long? = null,
    @SerialName("upload_kbps") val uploadKbps: Long? = null,
    @SerialName("reachable") val reachable: Boolean = false,
    @SerialName("network_type") val networkType: String? = null,
    @SerialName("app_version") val appVersion: String,
    @SerialName("occurred_at") val occurredAt: Long,
)

/** Body of one speed batch POST: `{"samples":[...]}`. */
@Serializable
data class SpeedBatchRequest(
    @SerialName("samples") val samples: List<SpeedSample>,
)
