package com.veldario.vpn.core.model

/**
 * Card payment instructions.
 *
 * [toString] reports only whether card details are present, never the card number
 * or the card holder themselves.
 */
data class PaymentCardInstructions(
    val id: String,
    val cardNumber: String,
    val maskedNumber: String,
    val cardHolder: String,
) {
    /**
     * cardNumber is left out entirely, and even the masked number is reported only as present or
     * absent.
     */
    override fun toString(): String =
        "PaymentCardInstructions(id=${id.safeDebugIdentifier()}, maskedNumberPresent=${maskedNumber.isNotBlank()}, cardHolderPresent=${cardHolder.isNotBlank()})"
}
