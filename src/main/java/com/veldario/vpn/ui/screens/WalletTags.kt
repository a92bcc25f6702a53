/*
 * Gathers the testTag strings for the wallet tab's controls so that screens and UI tests use the
 * same identifiers. Fixed controls get constants. Repeated rows, such as renew options, invoices,
 * payments with their card, receipt and instruction controls, and ledger entries, get a function
 * that appends an id to a fixed prefix for that kind of row.
 */
package com.veldario.vpn.ui.screens

/**
 * Stable `testTag` identifiers for the wallet-tab controls, collected in one place.
 */
internal object WalletTags {
    const val Content = "wallet_content"
    const val Blocked = "wallet_blocked"
    const val Balance = "wallet_balance"

    const val LatestInvoice = "wallet_latest_invoice"

    const val Renew = "wallet_renew"
    const val RenewEmpty = "wallet_renew_empty"
    /**
     * For example, renewOption("p1") gives "wallet_renew_option_p1".
     */
    fun renewOption(id: String) = "wallet_renew_option_$id"
    const val RenewChoice = "wallet_renew_choice"
    const val RenewInTelegram = "wallet_renew_in_telegram"

    const val Invoices = "wallet_invoices"
    const val InvoicesEmpty = "wallet_invoices_empty"
    const val CreateInvoice = "wallet_create_invoice"
    fun invoice(id: String) = "wallet_invoice_$id"

    const val PaymentsEmpty = "wallet_payments_empty"
    const val PaymentsDisabled = "wallet_payments_disabled"
    fun payment(id: String) = "wallet_payment_$id"
    fun review(id: String) = "wallet_review_$id"
    fun instructions(id: String) = "wallet_payment_instructions_$id"
    fun card(id: String) = "wallet_card_$id"
    fun copyCard(id: String) = "wallet_copy_card_$id"
    fun uploadReceipt(id: String) = "wallet_upload_receipt_$id"

    const val Ledger = "wallet_ledger"
    const val LedgerEmpty = "wallet_ledger_empty"
    fun ledger(id: String) = "wallet_ledger_$id"
}
