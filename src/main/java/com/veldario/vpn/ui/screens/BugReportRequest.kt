/*
 * Holds one bug report as a kotlinx-serialization payload, with properties written under the
 * snake_case keys given in SerialName. Its toString gives a log summary that swaps the message for
 * its length and the contact handle for a presence flag.
 */
package com.veldario.vpn.ui.screens

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Category and message have no SerialName, so they keep their property names as keys.
 * contactHandle defaults to null, and kotlinx leaves default-valued properties out when encoding
 * unless the Json instance enables encodeDefaults.
 */
@Serializable
data class BugReportRequest(
    @SerialName("dedup_key") val dedupKey: String,
    @SerialName("install_id") val installId: String,
    val category: String,
    val message: String,
    @SerialName("contact_handle") val contactHandle: String? = null,
    @SerialName("app_version") val appVersion: String,
    @SerialName("app_environment") val appEnvironment: String,
    @SerialName("android_sdk") val androidSdk: Int,
    @SerialName("device_model") val deviceModel: String,
    @SerialName("diagnostics_optin") val diagnosticsOptin: Boolean,
) {
    // Keeps the message text and the contact handle out of logs.
    override fun toString(): String =
        "BugReportRequest(dedupKey=" + dedupKey + ", installId=" + installId + ", category=" + category +
            ", messageLength=" + message.length + ", hasContactHandle=" + (contactHandle != null) +
            ", appVersion=" + appVersion + ", appEnvironment=" + appEnvironment + ", androidSdk=" + androidSdk +
            ", deviceModel=" + deviceModel + ", diagnosticsOptin=" + diagnosticsOptin + ")"
}
