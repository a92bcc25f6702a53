/*
 * Supplies the wallet screen's Persian/English copy and the helpers that turn invoice, payment,
 * ledger, amount, id and card data into display strings and status tones. The status helpers pair
 * a Copy with an HxTone, and walletReviewLine picks a next-step sentence from the payment status
 * plus a normalised review code tested against three code sets. walletLedgerTitle maps slug-style
 * reasons by substring and shows free text only when its script matches the app language. The
 * money, id and card helpers format values for display, and every top-level value is an immutable
 * set, regex or Copy.
 */
package com.veldario.vpn.ui.screens

import com.veldario.vpn.core.model.InvoiceStatus
import com.veldario.vpn.core.model.Payment
import com.veldario.vpn.core.model.PaymentStatus
import com.veldario.vpn.core.model.WalletEntry
import com.veldario.vpn.ui.components.uiSafeDisplayText
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.design.HxTone
import java.util.Locale

/**
 * Review codes compared after trim and US-locale lowercasing. For a Pending payment,
 * "receipt_uploaded" is caught here before the startsWith("receipt") branch, so it yields
 * reviewWithTeam, not reviewReceived.
 */
private val REVIEW_CODES = setOf(
    "pending_admin_review",
    "admin_review",
    "manual_review",
    "in_review",
    "review",
    "submitted",
    "receipt_uploaded",
    "under_review",
)

/**
 * The empty entry means a blank or whitespace-only reviewState on a Pending payment asks the user
 * to send a receipt.
 */
private val WAITING_CODES = setOf(
    "",
    "normal",
    "awaiting_receipt",
    "awaiting_payment",
    "pending",
    "waiting",
)

/**
 * Checked before REVIEW_CODES in both the Pending and Review branches, so these codes always win.
 */
private val CHECK_CODES = setOf(
    "requires_confirmation",
    "needs_confirmation",
    "flagged",
    "risky",
)

/**
 * Applied to the lowercased reason, so "Wallet_TopUp" becomes "wallet_topup" and matches. Any
 * space or non-ASCII character sends the reason down the free-text path instead.
 */
private val LEDGER_CODE = Regex("^[a-z0-9_.:-]+$")
/**
 * Any character in the Arabic-script block counts as Persian for the script test in
 * walletLedgerTitle.
 */
private val PERSIAN_LETTER = Regex("[\\u0600-\\u06FF]")
private val LATIN_LETTER = Regex("[A-Za-z]")

/**
 * Each Copy holds Persian first, then English. Placeholders such as {amount} are filled with
 * with(...), as walletMoney does.
 */
object WalletCopy {
    val balance = Copy("موجودی کیف پول", "Wallet balance")
    val money = Copy("{amount} تومان", "{amount} toman")
    val currency = Copy("تومان", "toman")
    val latestInvoice = Copy("آخرین فاکتور", "Latest invoice")
    val noInvoiceYet = Copy("هنوز فاکتوری ساخته نشده", "No invoice yet")
    val renew = Copy("تمدید اشتراک", "Renew a service")
    val renewChoose = Copy("انتخاب اشتراک برای تمدید", "Choose the service to renew")
    val renewEnds = Copy("پایان: {date}", "Ends {date}")
    val renewNoEnd = Copy("بدون تاریخ پایان", "No end date")
    val renewHint = Copy(
        "فاکتور تمدید ساخته می‌شود و می‌توانید پایین همین صفحه پرداختش کنید.",
        "We create a renewal invoice; you pay it right below on this page.",
    )
    val createInvoice = Copy("ساخت فاکتور تمدید", "Create renewal invoice")
    val noService = Copy("هنوز اشتراکی برای تمدید ندارید.", "You have no service to renew yet.")

    val invoices = Copy("فاکتورها", "Invoices")
    val invoiceTitle = Copy("فاکتور {id}", "Invoice {id}")
    val invoicesEmpty = Copy("هنوز فاکتوری ندارید.", "No invoices yet.")
    val invoicePending = Copy("در انتظار پرداخت", "Awaiting payment")
    val invoicePaid = Copy("پرداخت شد", "Paid")
    val invoiceExpired = Copy("مهلت پرداخت تمام شد", "Expired")
    val invoiceCancelled = Copy("لغو شد", "Cancelled")
    val payBy = Copy("مهلت پرداخت: {date}", "Pay by {date}")

    val payments = Copy("پرداخت‌ها", "Payments")
    val paymentTitle = Copy("پرداخت {id}", "Payment {id}")
    val paymentsEmpty = Copy("هنوز پرداختی ندارید.", "No payments yet.")
    val paymentPending = Copy("منتظر واریز", "Awaiting transfer")
    val paymentReview = Copy("در حال بررسی", "In review")
    val paymentApproved = Copy("تأیید شد", "Approved")
    val paymentRejected = Copy("رد شد", "Rejected")
    val processing = Copy("در حال پردازش", "Processing")

    val reviewWithTeam = Copy("رسید شما به دست ما رسیده و در حال بررسی است.", "Your receipt is with our team for review.")
    val reviewSendReceipt = Copy("بعد از واریز، رسید را همین‌جا بفرستید.", "After the transfer, send the receipt here.")
    val reviewNeedsCheck = Copy("این پرداخت باید دستی بررسی شود؛ زیاد طول نمی‌کشد.", "This payment needs a short manual check.")
    val reviewReceived = Copy("رسید به دست ما رسید و به‌زودی بررسی می‌شود.", "We have your receipt; it will be checked soon.")
    val reviewProcessing = Copy("این پرداخت در حال پردازش است.", "This payment is being processed.")
    val reviewApproved = Copy("پرداخت تأیید شد.", "The payment is approved.")
    val reviewRejected = Copy("این پرداخت تأیید نشد؛ اگر واریز کرده‌اید به پشتیبانی پیام بدهید.", "This payment wasn't approved; if you paid, message support.")

    val getCard = Copy("دریافت شماره کارت", "Get the card number")
    val cardTitle = Copy("واریز کارت به کارت", "Card-to-card transfer")
    val cardNumber = Copy("شماره کارت", "Card number")
    val cardHolder = Copy("به نام", "Account holder")
    val cardMasked = Copy("نمایش امن", "Safe display")
    val cardInvalid = Copy("شماره کارت درست نیست؛ به پشتیبانی پیام بدهید.", "The card number isn't valid; message support.")
    val unknown = Copy("نامشخص", "Unknown")
    val copyCard = Copy("کپی اطلاعات کارت", "Copy card details")
    val uploadReceipt = Copy("ارسال رسید", "Upload the receipt")

    val ledger = Copy("گردش کیف پول", "Wallet history")
    val ledgerEmpty = Copy("هنوز تراکنشی ثبت نشده است.", "No transactions yet.")
    val balanceAfter = Copy("مانده: {amount}", "Balance: {amount}")
    val credit = Copy("واریز به کیف پول", "Added to your wallet")
    val debit = Copy("برداشت از کیف پول", "Paid from your wallet")
    val topUp = Copy("شارژ کیف پول", "Wallet top-up")
    val renewal = Copy("تمدید اشتراک", "Service renewal")
    val purchase = Copy("خرید اشتراک", "Service purchase")
    val refund = Copy("بازگشت وجه", "Refund")
    val reward = Copy("پاداش", "Reward")
    val adjustment = Copy("اصلاح موجودی", "Balance adjustment")

    val telegramTitle = Copy("تمدید در تلگرام انجام می‌شود", "Renewals happen in Telegram")
    val telegramSentence = Copy(
        "پرداخت و ارسال رسید در ربات تلگرام انجام می‌شود؛ بعد از پرداخت به برنامه برگردید.",
        "Payment and receipts are in our Telegram bot; come back to the app after paying.",
    )
    val telegramAction = Copy("تمدید در تلگرام", "Renew in Telegram")

}

/**
 * The when has no else, so a new InvoiceStatus constant stops this compiling until it is mapped.
 * The same holds for walletPaymentStatus.
 */
fun walletInvoiceStatus(status: InvoiceStatus): Pair<Copy, HxTone> = when (status) {
    InvoiceStatus.Pending -> WalletCopy.invoicePending to HxTone.Caution
    InvoiceStatus.Paid -> WalletCopy.invoicePaid to HxTone.Verified
    InvoiceStatus.Expired -> WalletCopy.invoiceExpired to HxTone.Alert
    InvoiceStatus.Cancelled -> WalletCopy.invoiceCancelled to HxTone.Idle
}

fun walletPaymentStatus(status: PaymentStatus): Pair<Copy, HxTone> = when (status) {
    PaymentStatus.Pending -> WalletCopy.paymentPending to HxTone.Caution
    PaymentStatus.Review -> WalletCopy.paymentReview to HxTone.Working
    PaymentStatus.Approved -> WalletCopy.paymentApproved to HxTone.Verified
    PaymentStatus.Rejected -> WalletCopy.paymentRejected to HxTone.Alert
}

/**
 * The next-step line for a payment record, derived entirely from its status and review state.
 */
fun walletReviewLine(payment: Payment): Copy {
    // Locale.US keeps lowercasing independent of the device locale, so codes containing "i" still
    // match the ASCII sets.
    val reviewState = payment.reviewState.trim().lowercase(Locale.US)
    return when (payment.status) {
        // Branch order matters. "flagged" gives needsCheck, "receipt_pending" falls past the sets
        // to reviewReceived, and an unlisted code such as "queued" ends at reviewProcessing.
        PaymentStatus.Pending -> when {
            reviewState in CHECK_CODES -> WalletCopy.reviewNeedsCheck
            reviewState in REVIEW_CODES -> WalletCopy.reviewWithTeam
            reviewState.startsWith("receipt") -> WalletCopy.reviewReceived
            reviewState in WAITING_CODES -> WalletCopy.reviewSendReceipt
            else -> WalletCopy.reviewProcessing
        }
        // In Review, every code except a check code reads as being with the team.
        PaymentStatus.Review -> if (reviewState in CHECK_CODES) WalletCopy.reviewNeedsCheck else WalletCopy.reviewWithTeam
        PaymentStatus.Approved -> WalletCopy.reviewApproved
        PaymentStatus.Rejected -> WalletCopy.reviewRejected
    }
}

/**
 * A description for a ledger row. A known reason code maps to its own copy; an unknown code
 * falls back to "credit"/"debit" by direction. Free text is shown only when it is safe and
 * written in the script of the current app language.
 */
fun walletLedgerTitle(entry: WalletEntry, language: AppLanguage): String {
    val raw = entry.reason.trim()
    // A zero amount counts as a credit, and any negative amount is a debit. A positive amount is
    // still a debit when direction is "DEBIT" in any case.
    val positive = entry.amount >= 0 && !entry.direction.equals("debit", ignoreCase = true)
    val directionFallback = if (positive) WalletCopy.credit else WalletCopy.debit
    val code = raw.lowercase(Locale.US)

    // With no reason at all, only the direction decides the title.
    if (code.isEmpty()) return directionFallback.resolve(language)
    if (LEDGER_CODE.matches(code)) {
        // The first matching substring wins. "admin_renew" gives renewal because renew is tested
        // before admin, and "renewal_refund" gives refund.
        return when {
            code.contains("refund") -> WalletCopy.refund
            code.contains("renew") -> WalletCopy.renewal
            code.contains("top") || code.contains("charge") || code.contains("deposit") -> WalletCopy.topUp
            code.contains("purchase") || code.contains("buy") || code.contains("order") -> WalletCopy.purchase
            code.contains("reward") || code.contains("referral") || code.contains("bonus") || code.contains("commission") -> WalletCopy.reward
            code.contains("adjust") || code.contains("admin") || code.contains("correction") -> WalletCopy.adjustment
            else -> directionFallback
        }.resolve(language)
    }
    // Not a slug. Show it only if it is safe and clearly in the current app language.
    val safe = uiSafeDisplayText(raw, "")
    // Persian needs at least one Persian letter. Other languages need a Latin letter and no
    // Persian letter, so "Bonus از" under English falls back to credit or debit.
    val sameScript = when (language) {
        AppLanguage.Fa -> PERSIAN_LETTER.containsMatchIn(safe)
        else -> !PERSIAN_LETTER.containsMatchIn(safe) && LATIN_LETTER.containsMatchIn(safe)
    }
    // A blank result from uiSafeDisplayText also falls back to the direction copy.
    return if (safe.isNotBlank() && sameScript) safe else directionFallback.resolve(language)
}

/**
 * Passes the raw Long to the {amount} placeholder and resolves it in the given language.
 */
fun walletMoney(amount: Long, language: AppLanguage): String =
    WalletCopy.money.with("amount" to amount).resolve(language)

/** A signed amount; in Persian the signed number is isolated so it reads left-to-right. */
fun walletSignedMoney(amount: Long, language: AppLanguage): String {
    // Uses U+2212 for negatives and "+" otherwise, so zero shows as "+0". For -1500 the digits
    // come from abs, giving "−" followed by 1500 formatted by HxFormat.number.
    val sign = if (amount < 0) "\u2212" else "+"
    // kotlin.math.abs(Long.MIN_VALUE) returns Long.MIN_VALUE itself, since the positive value does
    // not fit in a Long.
    val digits = HxFormat.number(kotlin.math.abs(amount), language)
    val signed = sign + digits
    return WalletCopy.money.with(
        "amount" to if (language == AppLanguage.Fa) HxFormat.ltr(signed) else signed,
    ).resolve(language)
}

/**
 * An all-digit id is shown with digits in the app language; any other id is isolated so it
 * reads left-to-right inside the surrounding sentence.
 */
fun walletIdLabel(rawId: String, language: AppLanguage): String {
    // When uiSafeDisplayText yields its fallback, the result is the localised "Unknown" label.
    val safe = uiSafeDisplayText(rawId, WalletCopy.unknown.resolve(language))
    return when {
        safe.all { it.isDigit() } -> HxFormat.digits(safe, language)
        // Compared with the same fallback so the Unknown label is returned as plain text rather
        // than wrapped by ltr.
        safe == WalletCopy.unknown.resolve(language) -> safe
        else -> HxFormat.ltr(safe)
    }
}

fun walletCardNumber(raw: String): String? {
    // Accepts only digits, spaces and hyphens, with 12 to 19 digits, and otherwise returns null.
    // For example, "1234-5678 9012 3456" gives "1234 5678 9012 3456". An 18-digit input ends with
    // a 2-digit group, and any letter or dot gives null.
    val normalized = raw.trim()
    val digits = normalized.filter { it.isDigit() }
    val cardShaped = digits.length in 12..19 &&
        normalized.all { it.isDigit() || it == ' ' || it == '-' }
    return if (cardShaped) digits.chunked(4).joinToString(" ") else null
}
