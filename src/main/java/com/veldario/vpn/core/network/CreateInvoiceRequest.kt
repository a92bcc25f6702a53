/*
 * Request body for creating an invoice, serialized with the subscription id under the JSON key
 * subscription_id.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CreateInvoiceRequest(
    @SerialName("subscription_id")
    val subscriptionId: String,
) {
    /**
     * Reports only whether an id is present, so the id itself never appears in string output.
     */
    override fun toString(): String =
        "CreateInvoiceRequest(subscriptionIdPresent=${subscriptionId.isPresent()})"
}
