package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One line of the wallet ledger. */
@Serializable
data class ApiV0WalletLedgerEntry(
    val id: Long,
    val direction: String,
    val amount: Long,
    @SerialName("balance_before") val balanceBefore: Long,
    @SerialName("balance_after") val balanceAfter: Long,
    val reason: String,
    @SerialName("payment_id") val paymentId: Long? = null,
    @SerialName("invoice_id") val invoiceId: Long? = null,
    @SerialName("subscription_id") val subscriptionId: Long? = null,
    @SerialName("created_at") val createdAt: String? = null,
) {
    // Text fields go through safeDebug; the timestamp is only reported as present or not.
    override fun toString(): String =
        "ApiV0WalletLedgerEntry(id=$id, direction=${safeDebug(direction)}, amount=$amount, " +
            "balanceBefore=$balanceBefore, balanceAfter=$balanceAfter, reason=${safeDebug(reason)}, " +
            "paymentId=$paymentId, invoiceId=$invoiceId, subscriptionId=$subscriptionId, " +
            "createdAtPresent=${isPresent(createdAt)})"
}
