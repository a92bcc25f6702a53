package com.veldario.vpn.core.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppCrashReport(
    @SerialName("event_type") val eventType: String,
    @SerialName("throwable_class") val throwableClass: String,
    val message: String?,
    val stacktrace: String,
    @SerialName("thread_name") val threadName: String,
    @SerialName("connection_phase") val connectionPhase: String,
    @SerialName("app_version") val appVersion: String,
    @SerialName("app_environment") val appEnvironment: String,
    @SerialName("android_sdk") val androidSdk: Int,
    @SerialName("device_model") val deviceModel: String,
    @SerialName("occurred_at") val occurredAtMillis: Long,
)
