/*
 * Holds one store order decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * properties through SerialName. Every property has a default, so a payload that lacks a field
 * still decodes, for example with status "awaiting_payment" and amount 0.
 */
package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Order snapshot.
 *
 * [toString] is explicit and never includes the value of [subscriptionUrl],
 * only whether it is present.
 */
@Serializable
data class StoreOrder(
    @SerialName("order_id")
    val orderId: String = "",
    val status: String = "awaiting_payment",
    val amount: Long = 0,
    @SerialName("expires_at")
    val expiresAt: String? = null,
    val pay: StorePay? = null,
    val plan: StorePlan? = null,
    @SerialName("subscription_url")
    val subscriptionUrl: String? = null,
    @SerialName("reason_fa")
    val reasonFa: String? = null,
    @SerialName("reason_en")
    val reasonEn: String? = null,
    @SerialName("server_order_id")
    val serverOrderId: String? = null,
    @SerialName("client_order_key")
    val clientOrderKey: String? = null,
    @SerialName("created_at")
    val createdAt: String? = null,
) {
    /**
     * Overriding replaces the data class's generated toString, which would list every property.
     * This version also leaves out amount, pay, plan, the reasons and the other ids. For example,
     * an order with any URL prints urlPresent=true.
     */
    override fun toString(): String =
        "StoreOrder(id=$orderId, status=$status, urlPresent=${subscriptionUrl != null})"
}
