package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of the wallet ledger. A missing ledger key decodes as an empty page.
 */
@Serializable
data class ApiV0WalletLedgerResponse(
    @SerialName("api_version") val apiVersion: String,
    val ledger: List<ApiV0WalletLedgerEntry> = emptyList(),
) {
    override fun toString(): String =
        "ApiV0WalletLedgerResponse(apiVersion=${safeDebug(apiVersion)}, ledgerCount=${ledger.size})"
}
