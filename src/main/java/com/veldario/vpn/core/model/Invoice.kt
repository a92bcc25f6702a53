/*
 * Models a serializable invoice whose user, payment-method and timestamp fields map to snake_case
 * keys, with a toString that hides most values.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Invoice(
    val id: String,
    @SerialName("user_id") val userId: String,
    val status: InvoiceStatus,
    val currency: String,
    val amount: Long,
    @SerialName("payment_method") val paymentMethod: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("expires_at") val expiresAt: String
) {
    /**
     * Prints status and amount as they are and passes id and userId through safeDebugIdentifier;
     * the other four strings show only as non-blank flags, so a currency of spaces prints
     * currencyPresent=false.
     */
    override fun toString(): String {
        return "Invoice(" +
            "id=${safeDebugIdentifier(id)}, " +
            "userId=${safeDebugIdentifier(userId)}, " +
            "status=$status, " +
            "currencyPresent=${currency.isNotBlank()}, " +
            "amount=$amount, " +
            "paymentMethodPresent=${paymentMethod.isNotBlank()}, " +
            "createdAtPresent=${createdAt.isNotBlank()}, " +
            "expiresAtPresent=${expiresAt.isNotBlank()})"
    }
}
