package com.veldario.vpn.core.bugreport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `app` snapshot attached to each bug report: platform, brand, app version and device details.
 */
@Serializable
data class BugReportApp(
    val platform: String = "windows",
    val brand: String,
    @SerialName("app_version") val appVersion: String,
    @SerialName("version_code") val versionCode: Int,
    @SerialName("install_id") val installId: String,

    @SerialName("os_version") val osVersion: String,
    @SerialName("device_model") val deviceModel: String,
    val locale: String,
)
