/*
 * Holds the payload of a bug report: identifiers, the user's message, an optional base64 JPEG
 * screenshot, a log tail, diagnostics, and nested app and state objects. The toString override
 * also leaves out reportId, signature and subscriptionRef, and shows replyKey only as set or none.
 */
package com.veldario.vpn.core.bugreport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties marked with SerialName use that snake_case key in JSON, and the rest use their own
 * names. Nullable properties default to null, so callers pass only what they have.
 */
@Serializable
data class BugReportBody(
    @SerialName("report_id") val reportId: String,
    val category: String,
    val message: String,
    @SerialName("include_logs") val includeLogs: Boolean,
    @SerialName("screenshot_jpeg_b64") val screenshotJpegB64: String? = null,
    val app: BugReportApp,
    val state: BugReportState,
    val diagnostics: List<BugReportDiagnostic>? = null,
    @SerialName("log_tail") val logTail: String? = null,
    @SerialName("subscription_ref") val subscriptionRef: String? = null,
    val auto: Boolean? = null,
    val signature: String? = null,
    @SerialName("reply_key") val replyKey: String? = null,
) {

    // Reports only sizes and flags, never the message, log or screenshot content.
    override fun toString(): String =
        "BugReportBody(" +
            "category=$category, " +
            "messageLength=${message.length}, " +
            "includeLogs=$includeLogs, " +
            "screenshot=${screenshotJpegB64 != null}, " +
            "diagnostics=${diagnostics?.size ?: 0}, " +
            "logTail=${logTail?.length ?: 0}, " +
            "app=${app.appVersion}, " +
            "replyKey=${if (replyKey != null) "set" else "none"}" +
            ")"
}
