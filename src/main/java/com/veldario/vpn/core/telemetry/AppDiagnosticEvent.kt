/*
 * Holds one diagnostic event as a serializable record with install, app, device, network and
 * timing details, where SerialName maps camelCase properties to snake_case keys.
 */
package com.veldario.vpn.core.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults, such as schema, count and the nullable fields, may be missing from
 * incoming data and take those defaults on decoding. The remaining properties are required.
 */
@Serializable
data class AppDiagnosticEvent(
    @SerialName("schema") val schema: Int = 1,
    @SerialName("install_id") val installId: String,
    @SerialName("event_type") val eventType: String,
    val severity: String,
    val message: String? = null,
    val detail: String? = null,
    @SerialName("connection_phase") val connectionPhase: String? = null,
    @SerialName("app_version") val appVersion: String,
    @SerialName("app_environment") val appEnvironment: String,
    @SerialName("android_sdk") val androidSdk: Int,
    @SerialName("device_model") val deviceModel: String,
    @SerialName("network_type") val networkType: String? = null,
    val count: Int = 1,
    @SerialName("occurred_at") val occurredAtMillis: Long,
    @SerialName("last_occurred_at") val lastOccurredAtMillis: Long? = null,
)
