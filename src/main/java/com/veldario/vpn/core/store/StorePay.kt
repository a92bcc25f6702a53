package com.veldario.vpn.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Manual-payment destination details.
 *
 * [toString] must not reveal [cardNumber]/[cardHolder]; it overrides the data
 * class default, which would print every field, and only reports whether a
 * card number and notes are present.
 */
@Serializable
data class StorePay(
    @SerialName("card_number") val cardNumber: String? = null,
    @SerialName("card_holder") val cardHolder: String? = null,
    @SerialName("bank") val bank: String? = null,
    @SerialName("instructions_fa") val instructionsFa: String? = null,
) {
    /**
     * Bank and holder are left out entirely. Blank or whitespace-only values count as absent, so
     * such a card number prints as card=false.
     */
    override fun toString(): String =
        "StorePay(card=${!cardNumber.isNullOrBlank()}, notes=${!instructionsFa.isNullOrBlank()})"
}
