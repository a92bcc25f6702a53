package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded under the field name receipt_label rather than the property name.
 */
@Serializable
data class ReceiptUploadRequest(
    @SerialName("receipt_label") val receiptLabel: String,
) {
    // The raw receipt label goes through safeDebug so it never reaches logs verbatim.
    override fun toString(): String = "ReceiptUploadRequest(receiptLabel=${safeDebug(receiptLabel)})"
}
