/*
 * Describes a payment record decoded from JSON by kotlinx.serialization, with snake_case keys
 * mapped onto Kotlin properties through SerialName. Its toString prints ids, amount, flags and
 * risk data directly, passes the gateway, status and risk label through safeDebug, and gives only
 * the number of tracker steps.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only cardMasked, trackerSteps, createdAt and paidAt have defaults, so a missing key for any
 * other property makes decoding fail. Tracker steps stay as raw JsonElement maps, so no fixed step
 * shape is enforced.
 */
@Serializable
data class ApiV0Payment(
    val id: Long,
    @SerialName("invoice_id") val invoiceId: Long,
    @SerialName("user_id") val userId: Long,
    @SerialName("gateway_type") val gatewayType: String,
    val status: String,
    val amount: Long,
    @SerialName("receipt_uploaded") val receiptUploaded: Boolean,
    @SerialName("card_masked") val cardMasked: String? = null,
    @SerialName("receipt_risk_score") val receiptRiskScore: Int,
    @SerialName("receipt_risk_label") val receiptRiskLabel: String,
    @SerialName("receipt_risk_requires_confirmation") val receiptRiskRequiresConfirmation: Boolean,
    @SerialName("tracker_steps") val trackerSteps: List<Map<String, JsonElement>> = emptyList(),
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("paid_at") val paidAt: String? = null,
) {
    // Reports only presence for the card and timestamps instead of their values.
    override fun toString(): String =
        "ApiV0Payment(id=$id, invoiceId=$invoiceId, userId=$userId, gatewayType=${gatewayType.safeDebug()}, " +
            "status=${status.safeDebug()}, amount=$amount, receiptUploaded=$receiptUploaded, " +
            "cardMaskedPresent=${cardMasked.isPresent()}, receiptRiskScore=$receiptRiskScore, " +
            "receiptRiskLabel=${receiptRiskLabel.safeDebug()}, " +
            "receiptRiskRequiresConfirmation=$receiptRiskRequiresConfirmation, " +
            "trackerStepCount=${trackerSteps.size}, createdAtPresent=${createdAt.isPresent()}, " +
            "paidAtPresent=${paidAt.isPresent()})"
}
