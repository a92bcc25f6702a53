/*
 * Serializable support request; the screenshot is @Transient, so serialization skips it and
 * decoding sets it to null.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class SupportDraft(
    val subscriptionId: String,
    val cityOrOperator: String,
    val clientApp: String,
    val errorType: String,
    val note: String,
    @Transient val screenshot: SupportAttachment? = null
) {
    /**
     * Prints non-blank and screenshot-present flags instead of field values; the subscription id
     * goes through safeDebugIdentifier.
     */
    override fun toString(): String =
        "SupportDraft(subscriptionId=${subscriptionId.safeDebugIdentifier()}, cityOrOperatorPresent=${cityOrOperator.isNotBlank()}, clientAppPresent=${clientApp.isNotBlank()}, errorTypePresent=${errorType.isNotBlank()}, notePresent=${note.isNotBlank()}, screenshotPresent=${screenshot != null})"
}
