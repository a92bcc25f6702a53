/*
 * Holds one reseller's account and sales figures decoded by kotlinx.serialization, with snake_case
 * JSON keys mapped to camelCase properties, and prints itself without exposing raw identifiers or
 * text fields.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The first six properties have no defaults, so decoding fails if any is missing. The counters and
 * totals default to 0 when their keys are absent.
 */
@Serializable
data class ResellerSummary(
    val id: String,
    @SerialName("user_id") val userId: String,
    val status: String,
    val balance: Long,
    @SerialName("credit_limit") val creditLimit: Long,
    @SerialName("commission_policy") val commissionPolicy: String,
    @SerialName("customer_count") val customerCount: Int = 0,
    @SerialName("active_services") val activeServices: Int = 0,
    @SerialName("expired_services") val expiredServices: Int = 0,
    @SerialName("paid_orders") val paidOrders: Int = 0,
    val sales: Long = 0,
    val commission: Long = 0,
    @SerialName("test_account_count") val testAccountCount: Int = 0,
    @SerialName("test_account_limit") val testAccountLimit: Int = 0,
    @SerialName("test_account_remaining") val testAccountRemaining: Int = 0,
) {
    /**
     * Replaces the generated toString, so any new property must be added here by hand. The id
     * fields go through safeDebugIdentifier, and status and commissionPolicy appear only as
     * present or not present.
     */
    override fun toString(): String = "ResellerSummary(id=${id.safeDebugIdentifier()}, " +
        "userId=${userId.safeDebugIdentifier()}, statusPresent=${status.isNotBlank()}, " +
        "balance=$balance, creditLimit=$creditLimit, " +
        "commissionPolicyPresent=${commissionPolicy.isNotBlank()}, " +
        "customerCount=$customerCount, activeServices=$activeServices, " +
        "expiredServices=$expiredServices, paidOrders=$paidOrders, sales=$sales, " +
        "commission=$commission, testAccountCount=$testAccountCount, " +
        "testAccountLimit=$testAccountLimit, testAccountRemaining=$testAccountRemaining)"
}
