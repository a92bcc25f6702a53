/*
 * Turns wallet models (invoices, payments, card instructions, ledger entries and subscriptions)
 * into display strings for the wallet screen. Most labels come in pairs: a public Persian function
 * and an internal overload taking a language tag. The overload delegates to the Persian one when
 * the tag equals "fa" exactly, and otherwise builds English text. Card numbers always pass through
 * safePaymentCardNumber before display or copying, so malformed input shows a fixed invalid-card
 * label instead. Nothing here holds state, so the functions can be called in any order.
 */
package com.veldario.vpn.ui.screens

import com.veldario.vpn.core.model.Invoice
import com.veldario.vpn.core.model.InvoiceStatus
import com.veldario.vpn.core.model.Payment
import com.veldario.vpn.core.model.PaymentInstructions
import com.veldario.vpn.core.model.PaymentStatus
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.WalletEntry
import com.veldario.vpn.ui.components.formatToman
import com.veldario.vpn.ui.components.formatPersianTimestamp
import com.veldario.vpn.ui.components.serviceNameLabel
import com.veldario.vpn.ui.components.uiSafeDisplayText

/**
 * The Persian status text, used both by invoiceStatusLabel and directly by the Persian
 * invoiceRowLabel.
 */
private fun invoiceLabel(status: InvoiceStatus): String = when (status) {
    InvoiceStatus.Pending -> "در انتظار"
    InvoiceStatus.Paid -> "پرداخت شده"
    InvoiceStatus.Expired -> "منقضی"
    InvoiceStatus.Cancelled -> "لغو شده"
}

/**
 * The tag check is plain string equality, so "fa-IR" or any other tag gets the English branch.
 */
internal fun invoiceStatusLabel(
    status: InvoiceStatus,
    languageTag: String
): String = if (languageTag == "fa") {
    invoiceLabel(status)
} else {
    when (status) {
        InvoiceStatus.Pending -> "Pending"
        InvoiceStatus.Paid -> "Paid"
        InvoiceStatus.Expired -> "Expired"
        InvoiceStatus.Cancelled -> "Cancelled"
    }
}

private fun paymentLabel(status: PaymentStatus): String = when (status) {
    PaymentStatus.Pending -> "در انتظار"
    PaymentStatus.Review -> "در بررسی"
    PaymentStatus.Approved -> "تایید"
    PaymentStatus.Rejected -> "رد شده"
}

internal fun paymentStatusLabel(
    status: PaymentStatus,
    languageTag: String
): String = if (languageTag == "fa") {
    paymentLabel(status)
} else {
    when (status) {
        PaymentStatus.Pending -> "Pending"
        PaymentStatus.Review -> "In review"
        PaymentStatus.Approved -> "Approved"
        PaymentStatus.Rejected -> "Rejected"
    }
}

fun invoiceIdLabel(invoice: Invoice): String = uiSafeDisplayText(invoice.id, "شناسه نامشخص")

/**
 * Produces "id: status - amount", with the amount formatted as toman.
 */
fun invoiceRowLabel(invoice: Invoice): String {
    return invoiceIdLabel(invoice) + ": " + invoiceLabel(invoice.status) + " - " + formatToman(invoice.amount)
}

internal fun invoiceRowLabel(
    invoice: Invoice,
    languageTag: String
): String {
    if (languageTag == "fa") return invoiceRowLabel(invoice)
    // The id part is shared with the Persian row, so an unusable id still falls back to the
    // Persian placeholder here; only the status and the amount, which goes through formatMoney
    // with the tag, change language.
    return invoiceIdLabel(invoice) + ": " +
        invoiceStatusLabel(invoice.status, languageTag) + " - " +
        formatMoney(invoice.amount, languageTag)
}

fun paymentIdLabel(payment: Payment): String = uiSafeDisplayText(payment.id, "شناسه نامشخص")

fun paymentRowLabel(payment: Payment): String {
    return paymentIdLabel(payment) + ": " + paymentLabel(payment.status) + " - " + formatToman(payment.amount)
}

internal fun paymentRowLabel(
    payment: Payment,
    languageTag: String
): String {
    if (languageTag == "fa") return paymentRowLabel(payment)
    return paymentIdLabel(payment) + ": " +
        paymentStatusLabel(payment.status, languageTag) + " - " +
        formatMoney(payment.amount, languageTag)
}

/**
 * Upload is allowed only while a payment is Pending, the same status for which receiptActionLabel
 * offers the upload text.
 */
fun canUploadReceipt(payment: Payment): Boolean = payment.status == PaymentStatus.Pending

fun receiptActionLabel(payment: Payment): String = when (payment.status) {
    PaymentStatus.Pending -> "ثبت رسید برای این پرداخت"
    PaymentStatus.Review -> "رسید در بررسی"
    PaymentStatus.Approved -> "پرداخت تایید شده"
    PaymentStatus.Rejected -> "پرداخت رد شده"
}

internal fun receiptActionLabel(
    payment: Payment,
    languageTag: String
): String = if (languageTag == "fa") {
    receiptActionLabel(payment)
} else {
    when (payment.status) {
        PaymentStatus.Pending -> "Upload receipt for this payment"
        PaymentStatus.Review -> "Receipt in review"
        PaymentStatus.Approved -> "Payment approved"
        PaymentStatus.Rejected -> "Payment rejected"
    }
}

internal fun walletReceiptDisabledMessage(languageTag: String): String = languageAwareText(
    languageTag,
    fa = "پرداخت و رسید در این نسخه غیرفعال است.",
    en = "Payments and receipts are disabled in this version."
)

internal fun renewalHandoffActionLabel(languageTag: String): String = languageAwareText(
    languageTag,
    fa = "تمدید در ربات تلگرام",
    en = "Renew in Telegram bot"
)

fun paymentCardDestinationLabel(instructions: PaymentInstructions): String {
    // A card that fails validation is shown as the Persian invalid-card label after the prefix.
    return "کارت مقصد: " + safePaymentCardNumber(instructions.card.cardNumber)
}

internal fun paymentCardDestinationLabel(
    instructions: PaymentInstructions,
    languageTag: String
): String {
    if (languageTag == "fa") return paymentCardDestinationLabel(instructions)
    // This works because safePaymentCardNumber returns the INVALID_CARD_LABEL constant itself on
    // failure, so an exact comparison swaps in the English text.
    val safeCard = safePaymentCardNumber(instructions.card.cardNumber)
        .takeIf { it != INVALID_CARD_LABEL } ?: "Invalid card"
    return "Destination card: $safeCard"
}

fun paymentCardHolderLabel(instructions: PaymentInstructions): String {
    return "صاحب حساب: " + uiSafeDisplayText(instructions.card.cardHolder, "نامشخص")
}

internal fun paymentCardHolderLabel(
    instructions: PaymentInstructions,
    languageTag: String
): String {
    if (languageTag == "fa") return paymentCardHolderLabel(instructions)
    return "Account holder: " + uiSafeDisplayText(instructions.card.cardHolder, "Unknown")
}

fun paymentCardMaskedLabel(instructions: PaymentInstructions): String {
    return "نمایش امن: " + uiSafeDisplayText(instructions.card.maskedNumber, "نامشخص")
}

internal fun paymentCardMaskedLabel(
    instructions: PaymentInstructions,
    languageTag: String
): String {
    if (languageTag == "fa") return paymentCardMaskedLabel(instructions)
    return "Safe display: " + uiSafeDisplayText(instructions.card.maskedNumber, "Unknown")
}

/**
 * Two lines, card number then holder; an invalid card puts the invalid-card label, not the raw
 * input, on the first line.
 */
fun paymentInstructionsClipboardText(instructions: PaymentInstructions): String {
    return safePaymentCardNumber(instructions.card.cardNumber) + "\n" +
        uiSafeDisplayText(instructions.card.cardHolder, "نامشخص")
}

fun paymentReviewStateLabel(payment: Payment): String? {
    // Trimming before the blank check makes a whitespace-only review state return null, letting
    // callers omit the row entirely.
    return payment.reviewState.trim().takeIf { it.isNotBlank() }?.let {
        "وضعیت بررسی: " + uiSafeDisplayText(it, "نامشخص")
    }
}

internal fun paymentReviewStateLabel(
    payment: Payment,
    languageTag: String
): String? {
    if (languageTag == "fa") return paymentReviewStateLabel(payment)
    return payment.reviewState.trim().takeIf { it.isNotBlank() }?.let {
        "Review status: " + uiSafeDisplayText(it, "Unknown")
    }
}

fun walletLedgerEntryLabel(entry: WalletEntry): String {
    val reason = uiSafeDisplayText(entry.reason, "تراکنش کیف پول")
    // A null balanceAfter yields an empty suffix, giving "reason: amount"; otherwise the result is
    // "reason: amount - مانده: balance".
    val balanceLabel = entry.balanceAfter?.let { " - مانده: ${formatToman(it)}" }.orEmpty()
    return "$reason: ${formatToman(entry.amount)}$balanceLabel"
}

internal fun walletLedgerEntryLabel(
    entry: WalletEntry,
    languageTag: String
): String {
    if (languageTag == "fa") return walletLedgerEntryLabel(entry)
    val reason = uiSafeDisplayText(entry.reason, "Wallet transaction")
    val balanceLabel = entry.balanceAfter?.let {
        " - " + "Balance: " + formatMoney(it, languageTag)
    }.orEmpty()
    return reason + ": " + formatMoney(entry.amount, languageTag) + balanceLabel
}

fun walletSelectedRenewalSubscription(
    subscriptions: List<Subscription>,
    selectedSubscriptionId: String?
): Subscription? {
    // Matches the selected id first and falls back to the first subscription when the id is null
    // or absent from the list; an empty list yields null.
    return subscriptions.firstOrNull { it.id == selectedSubscriptionId }
        ?: subscriptions.firstOrNull()
}

fun walletRenewalChoiceLabel(subscription: Subscription?): String {
    // The null case covers an empty list coming from walletSelectedRenewalSubscription.
    if (subscription == null) return "سرویسی برای تمدید وجود ندارد."
    return "${serviceNameLabel(subscription)} - انقضا: ${formatPersianTimestamp(subscription.expiresAt)}"
}

internal fun walletRenewalChoiceLabel(
    subscription: Subscription?,
    languageTag: String
): String {
    if (languageTag == "fa") return walletRenewalChoiceLabel(subscription)
    if (subscription == null) return "No service is available for renewal."
    // The expiry goes through formatEnglishTimestamp rather than the Persian formatter used by the
    // other overload.
    return serviceNameLabel(subscription) + " - " +
        "Expires: " + subscription.expiresAt.formatEnglishTimestamp()
}

// Returns the whitespace-normalized card number if it looks like a card number, otherwise the invalid-card label.
private fun safePaymentCardNumber(value: String): String {
    // Runs of spaces, tabs or newlines collapse to one space, so "1234  \t5678" becomes "1234
    // 5678" and later checks see a single separator form.
    val compact = value.trim().replace(Regex("\\s+"), " ")
    // Char.isDigit is Unicode-aware, so digits from other scripts count toward the total and also
    // pass the character check below.
    val digitCount = compact.count { it.isDigit() }
    // The range is inclusive: 12 to 19 digits pass, so a 16-digit number continues while an
    // 11-digit one is rejected here.
    if (digitCount !in MIN_CARD_DIGITS..MAX_CARD_DIGITS) return INVALID_CARD_LABEL
    // Spaces and hyphens are the only non-digit characters allowed, so "1234-5678-9012-3456" is
    // kept as is, while any letter or other symbol rejects the value.
    if (!compact.all { it.isDigit() || it == ' ' || it == '-' }) return INVALID_CARD_LABEL
    return compact
}

/**
 * This constant also acts as a sentinel that the English card label compares against, so its
 * returned text and the comparison must stay the same value.
 */
private const val INVALID_CARD_LABEL = "کارت نامعتبر"
private const val MIN_CARD_DIGITS = 12
private const val MAX_CARD_DIGITS = 19
