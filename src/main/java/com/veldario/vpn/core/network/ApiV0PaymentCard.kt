/*
 * Decoded payment card; its snake_case JSON keys map to these properties and every field is
 * required.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiV0PaymentCard(
    val id: Long,
    @SerialName("card_number") val cardNumber: String,
    @SerialName("masked_number") val maskedNumber: String,
    @SerialName("card_holder") val cardHolder: String,
) {
    /**
     * Includes the id and isPresent() results only, never the card values.
     */
    override fun toString(): String = "ApiV0PaymentCard(id=$id, cardNumberPresent=${cardNumber.isPresent()}, maskedNumberPresent=${maskedNumber.isPresent()}, cardHolderPresent=${cardHolder.isPresent()})"
}
