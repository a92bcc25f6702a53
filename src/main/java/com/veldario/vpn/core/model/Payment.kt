/*
 * Holds one payment record decoded with kotlinx.serialization, where snake_case JSON keys map onto
 * camelCase properties and a missing reviewed_at decodes as null.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Payment(
    val id: String,
    @SerialName("invoice_id") val invoiceId: String,
    val status: PaymentStatus,
    val method: String,
    val amount: Long,
    @SerialName("risk_state") val riskState: String,
    @SerialName("review_state") val reviewState: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("reviewed_at") val reviewedAt: String? = null,
) {
    /**
     * Prints status and amount as they are, but for method, risk state, review state and creation
     * time prints only whether each is non-blank; both identifiers go through safeDebugIdentifier.
     */
    override fun toString(): String =
        "Payment(id=${id.safeDebugIdentifier()}, invoiceId=${invoiceId.safeDebugIdentifier()}, " +
            "status=$status, methodPresent=${method.isNotBlank()}, amount=$amount, " +
            "riskStatePresent=${riskState.isNotBlank()}, reviewStatePresent=${reviewState.isNotBlank()}, " +
            "createdAtPresent=${createdAt.isNotBlank()}, reviewedAtPresent=${reviewedAt.isPresent()})"
}
