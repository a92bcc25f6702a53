/*
 * Holds one invoice decoded by kotlinx.serialization, mapping snake_case JSON keys to camelCase
 * properties, and replaces the generated toString for logging.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Properties with defaults may be absent from the JSON; a missing id, userId, status, amount or
 * currency makes decoding throw.
 */
@Serializable
data class ApiV0Invoice(
    val id: Long,
    @SerialName("user_id") val userId: Long,
    @SerialName("product_plan_id") val productPlanId: Long? = null,
    val status: String,
    @SerialName("original_amount") val originalAmount: Long,
    @SerialName("discount_amount") val discountAmount: Long,
    @SerialName("payable_amount") val payableAmount: Long,
    val currency: String,
    @SerialName("gift_code") val giftCode: String? = null,
    val metadata: Map<String, JsonElement> = emptyMap(),
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("paid_at") val paidAt: String? = null,
) {
    /**
     * Gift code, timestamps and metadata values are never interpolated; only isPresent and
     * debugKeys results appear, while status and currency go through safeDebug.
     */
    override fun toString(): String =
        "ApiV0Invoice(id=$id, userId=$userId, productPlanId=$productPlanId, status=${safeDebug(status)}, " +
            "originalAmount=$originalAmount, discountAmount=$discountAmount, payableAmount=$payableAmount, " +
            "currency=${safeDebug(currency)}, giftCodePresent=${giftCode.isPresent()}, " +
            "metadataKeys=${metadata.debugKeys()}, createdAtPresent=${createdAt.isPresent()}, " +
            "paidAtPresent=${paidAt.isPresent()})"
}
