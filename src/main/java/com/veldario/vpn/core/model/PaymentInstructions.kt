package com.veldario.vpn.core.model

/** How to pay [payment]: the card to transfer to. */
data class PaymentInstructions(
    val payment: Payment,
    val card: PaymentCardInstructions,
)
