/*
 * Pairs a created invoice with an optional payment, and toString reports only whether each one is
 * present.
 */
package com.veldario.vpn.core.model

data class InvoiceCreationResult(
    val invoice: Invoice,
    val payment: Payment? = null
) {
    override fun toString(): String {
        return "InvoiceCreationResult(invoicePresent=true, paymentPresent=${payment != null})"
    }
}
