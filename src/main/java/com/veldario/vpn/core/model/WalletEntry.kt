/*
 * Describes one serializable wallet record (a signed amount, a reason, optional before and after
 * balances and linked ids), with a debug string that shows presence flags in place of most text
 * values.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When direction is left out, it is taken from the sign of amount: -500 gives "debit", while 0 and
 * 250 give "credit".
 */
@Serializable
data class WalletEntry(
    val id: String,
    val amount: Long,
    val reason: String,
    val direction: String = if (amount < 0L) "debit" else "credit",
    @SerialName("balance_before") val balanceBefore: Long? = null,
    @SerialName("balance_after") val balanceAfter: Long? = null,
    @SerialName("payment_id") val paymentId: String? = null,
    @SerialName("invoice_id") val invoiceId: String? = null,
    @SerialName("subscription_id") val subscriptionId: String? = null,
    @SerialName("created_at") val createdAt: String,
) {
    /**
     * Amounts and balances print as they are, while reason, direction, the linked ids and
     * createdAt show only as presence flags.
     */
    override fun toString(): String =
        "WalletEntry(id=${id.safeDebugIdentifier()}, amount=$amount, reasonPresent=${reason.isNotBlank()}, directionPresent=${direction.isNotBlank()}, balanceBefore=$balanceBefore, balanceAfter=$balanceAfter, paymentIdPresent=${paymentId.isPresent()}, invoiceIdPresent=${invoiceId.isPresent()}, subscriptionIdPresent=${subscriptionId.isPresent()}, createdAtPresent=${createdAt.isNotBlank()})"
}
