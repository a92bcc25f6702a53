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
 * Compared after trim and Locale.US lowercasing. These codes are checked before the "receipt"
 * prefix, so "receipt_uploaded" reads as with-team, not receipt-received.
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
 * The empty string is deliberate: a blank or whitespace-only review state counts as still waiting
 * for a receipt.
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
 * Checked first in both Pending and Review, so a flagged state outranks every other code.
 */
private val CHECK_CODES = setOf(
    "requires_confirmation",
    "needs_confirmation",
    "flagged",
    "risky",
)

/**
 * Tested against the lowercased reason, so "TopUp" and "topup" both count as slugs. A space or any
 * non-ASCII character makes it free text.
 */
private val LEDGER_CODE = Regex("^[a-z0-9_.:-]+$")
/**
 * This range covers the Arabic script block, which includes the Persian letters.
 */
private val PERSIAN_LETTER = Regex("[\\u0600-\\u06FF]")
private val LATIN_LETTER = Regex("[A-Za-z]")

/**
 * Wallet-tab copy.
 */
internal object WalletCopy {
    // Hero.
    val title = Copy("Wallet", "کیف پول")
    val eyebrow = Copy("Balance & payments", "موجودی و پرداخت‌ها")
    val subtitle = Copy(
        "Top up once, then spend on plans whenever you like.",
        "یک بار شارژ کن، بعد هر وقت خواستی روی پلن خرج کن.",
    )
    val balanceLabel = Copy("Available balance", "موجودی قابل استفاده")

    // Section headers.
    val ledgerEyebrow = Copy("Wallet history", "تاریخچه کیف پول")
    val ledgerTitle = Copy("Recent movements", "آخرین گردش‌ها")
    val ledgerDescription = Copy(
        "Every top-up, purchase, refund, and adjustment, newest first.",
        "هر شارژ، خرید، بازگشت وجه و تعدیلی، تازه‌ترین‌ها اول.",
    )

    val invoicesEyebrow = Copy("Invoices", "فاکتورها")
    val invoicesTitle = Copy("Top-up invoices", "فاکتورهای شارژ")
    val invoicesDescription = Copy(
        "Pay an invoice to add the value to your wallet.",
        "فاکتورِ شارژ را که پرداخت کنی، مبلغش به کیف پولت اضافه می‌شود.",
    )

    val paymentsEyebrow = Copy("Payment review", "بررسی پرداخت")
    val paymentsTitle = Copy("Payments", "پرداخت‌ها")
    val paymentsDescription = Copy(
        "Follow every payment from your receipt to approval.",
        "هر پرداخت را از رسید تا تأیید، یکجا پیگیری کن.",
    )

    // Renewal.
    val renewEyebrow = Copy("Renewal options", "گزینه‌های تمدید")
    val renewTitle = Copy("Choose how to renew", "انتخاب روش تمدید")
    val renewDescription = Copy(
        "Pay from your wallet for an instant renewal, or go to Telegram if it suits you better.",
        "با موجودی کیف پول تمدید آنی انجام بده، یا از طریق تلگرام اگر برایت راحت‌تر است.",
    )
    val renewFromWallet = Copy("Renew from wallet", "تمدید با کیف پول")
    val renewInTelegram = Copy("Renew in Telegram", "تمدید در تلگرام")
    val renewEmpty = Copy(
        "No renewable service right now.",
        "فعلاً سرویس قابل تمدیدی وجود ندارد.",
    )

    // Status chips.
    val active = Copy("Active", "فعال")
    val pending = Copy("Pending", "در انتظار")
    val processing = Copy("Processing", "در حال پردازش")
    val failed = Copy("Failed", "ناموفق")
    val expired = Copy("Expired", "منقضی شده")
    val unknown = Copy("Unknown", "نامشخص")
    val blockedChip = Copy("Limited", "محدود")

    // Invoice status labels.
    val invoicePending = Copy("Awaiting payment", "در انتظار پرداخت")
    val invoicePaid = Copy("Paid", "پرداخت شده")
    val invoiceExpired = Copy("Expired", "منقضی شده")
    val invoiceCancelled = Copy("Cancelled", "لغو شده")

    // Payment status labels.
    val paymentPending = Copy("Waiting for receipt", "در انتظار رسید")
    val paymentReview = Copy("Under review", "در حال بررسی")
    val paymentApproved = Copy("Approved", "تأیید شده")
    val paymentRejected = Copy("Rejected", "رد شده")

    // Payment review progress, explained from the payment's status and review state.
    val reviewNeedsCheck = Copy("Needs a quick check", "نیاز به یک بررسی کوتاه")
    val reviewWithTeam = Copy("With our team", "نزد تیم پشتیبانی")
    val reviewReceived = Copy("Receipt received", "رسید دریافت شد")
    val reviewSendReceipt = Copy("Send your receipt", "رسید پرداخت را بفرست")
    val reviewProcessing = Copy("Processing", "در حال پردازش")
    val reviewApproved = Copy("Credit applied", "اعتبار اعمال شد")
    val reviewRejected = Copy("Not credited", "ثبت نشد")

    // Ledger reasons. Known reason codes map to copy; anything else falls back by direction.
    val topUp = Copy("Wallet top-up", "شارژ کیف پول")
    val purchase = Copy("Plan purchase", "خرید پلن")
    val renewal = Copy("Renewal", "تمدید")
    val adjustment = Copy("Balance adjustment", "تعدیل موجودی")
    val refund = Copy("Refund", "بازگشت وجه")
    val reward = Copy("Reward", "پاداش")
    val credit = Copy("Wallet credit", "اعتبار کیف پول")
    val debit = Copy("Wallet debit", "کسر از کیف پول")

    // Amount template filled with the "amount" argument.
    val money = Copy("{amount} toman", "{amount} تومان")

    // Generic actions and states.
    val pay = Copy("Pay now", "پرداخت")
    val create = Copy("Create invoice", "ساخت فاکتور")
    val openPayment = Copy("Open payment page", "باز کردن درگاه پرداخت")
    val paymentInstructions = Copy("Payment instructions", "راهنمای پرداخت")
    val sendReceipt = Copy("Send payment confirmation to Telegram", "تأیید پرداخت را به تلگرام بفرست")
    val openTelegramPayments = Copy("Open Telegram payment menu", "باز کردن منوی پرداخت تلگرام")
    val uploadReceipt = Copy("Upload receipt", "آپلود رسید")
    val copyCard = Copy("Copy card number", "کپی شماره کارت")
    val copied = Copy("Card number copied.", "شماره کارت کپی شد.")
    val refresh = Copy("Show refreshed wallet information.", "نمایش اطلاعات به‌روزشدهٔ کیف پول.")
    val openTelegram = Copy("Showing the Telegram wallet menu.", "منوی کیف پول تلگرام نشان داده شد.")
    val loading = Copy("Loading your wallet…", "در حال بارگذاری کیف پول…")
    val unavailable = Copy(
        "Wallet information is unavailable right now.",
        "اطلاعات کیف پول فعلاً در دسترس نیست.",
    )
    val noInvoices = Copy("No top-up invoices yet.", "هنوز فاکتور شارژی نداری.")
    val noRenewal = Copy("No renewal options right now.", "فعلاً گزینه تمدیدی وجود ندارد.")
    val noPayments = Copy("No payments to follow yet.", "هنوز پرداختی برای پیگیری نداری.")
    val noLedger = Copy(
        "Your wallet history will appear here once there is something to show.",
        "وقتی چیزی برای نمایش وجود داشته باشد، تاریخچه کیف پولت اینجا دیده می‌شود.",
    )
    val blocked = Copy(
        "Payments are limited on this device. Check payment status or people support.",
        "پرداخت در این دستگاه محدود شده. وضعیت پرداخت را بررسی کن یا از پشتیبانی کمک بگیر.",
    )

    val credited = Copy("available for use", "قابل استفاده")
    val reserved = Copy("reserved for payments in progress", "در پرداخت‌های در حال بررسی")
    val total = Copy("latest wallet balance", "آخرین موجودی کیف پول")
}

/**
 * The when is an expression over the enum, so a new status will not compile until it gets a label
 * and tone here.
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
    // Locale.US keeps lowercasing independent of the device locale; under a Turkish locale, "I"
    // would not lower to "i".
    val reviewState = payment.reviewState.trim().lowercase(Locale.US)
    return when (payment.status) {
        // Order decides overlaps. A state that is also in a later set is caught by the earlier
        // branch. An unrecognised non-empty state falls to "Processing".
        PaymentStatus.Pending -> when {
            reviewState in CHECK_CODES -> WalletCopy.reviewNeedsCheck
            reviewState in REVIEW_CODES -> WalletCopy.reviewWithTeam
            reviewState.startsWith("receipt") -> WalletCopy.reviewReceived
            reviewState in WAITING_CODES -> WalletCopy.reviewSendReceipt
            else -> WalletCopy.reviewProcessing
        }
        // Once under review, only a check code changes the line; any other state, including an
        // unknown one, reads as with the team.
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
    // A negative amount is always a debit. A zero or positive amount is a debit only if direction
    // says "debit", in any case.
    val positive = entry.amount >= 0 && !entry.direction.equals("debit", ignoreCase = true)
    val directionFallback = if (positive) WalletCopy.credit else WalletCopy.debit
    val code = raw.lowercase(Locale.US)

    // An empty or blank reason never reaches the slug or free-text paths.
    if (code.isEmpty()) return directionFallback.resolve(language)
    // Substring match, first hit wins. "renewal_refund" gives Refund, "renew_order" gives Renewal,
    // and "admin_purchase" gives Purchase. An unmatched slug is never shown raw.
    if (LEDGER_CODE.matches(code)) {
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
    // Persian requires at least one Persian letter, so mixed text passes. Other languages require
    // a Latin letter and no Persian letter at all. Digits-only text never passes.
    val sameScript = when (language) {
        AppLanguage.Fa -> PERSIAN_LETTER.containsMatchIn(safe)
        else -> !PERSIAN_LETTER.containsMatchIn(safe) && LATIN_LETTER.containsMatchIn(safe)
    }
    return if (safe.isNotBlank() && sameScript) safe else directionFallback.resolve(language)
}

fun walletMoney(amount: Long, language: AppLanguage): String =
    WalletCopy.money.with("amount" to amount).resolve(language)

/** A signed amount; in Persian the signed number is isolated so it reads left-to-right. */
fun walletSignedMoney(amount: Long, language: AppLanguage): String {
    // U+2212 is the typographic minus rather than a hyphen. Zero is shown as "+".
    val sign = if (amount < 0) "\u2212" else "+"
    val digits = HxFormat.number(kotlin.math.abs(amount), language)
    val signed = sign + digits
    // In Persian the whole sign-plus-digits string is isolated, so the sign stays on the left of
    // the number inside right-to-left text.
    return WalletCopy.money.with(
        "amount" to if (language == AppLanguage.Fa) HxFormat.ltr(signed) else signed,
    ).resolve(language)
}

/**
 * An all-digit id is shown with digits in the app language; any other id is isolated so it
 * reads left-to-right inside the surrounding sentence.
 */
fun walletIdLabel(rawId: String, language: AppLanguage): String {
    val safe = uiSafeDisplayText(rawId, WalletCopy.unknown.resolve(language))
    return when {
        // isDigit accepts any Unicode decimal digit, so a Persian-digit id also takes this branch.
        safe.all { it.isDigit() } -> HxFormat.digits(safe, language)
        // Compared against the same resolved fallback, so the "Unknown" label is not wrapped as
        // left-to-right.
        safe == WalletCopy.unknown.resolve(language) -> safe
        else -> HxFormat.ltr(safe)
    }
}

/**
 * Returns null unless the trimmed input has only digits, spaces and hyphens and 12–19 digits in
 * total. "6037-9911 2345 6789" becomes "6037 9911 2345 6789". With 18 digits, the last group has
 * 2.
 */
fun walletCardNumber(raw: String): String? {
    val normalized = raw.trim()
    val digits = normalized.filter { it.isDigit() }
    val cardShaped = digits.length in 12..19 &&
        normalized.all { it.isDigit() || it == ' ' || it == '-' }
    return if (cardShaped) digits.chunked(4).joinToString(" ") else null
}
