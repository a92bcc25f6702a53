/*
 * Holds the wallet tab's user-facing text as Copy values, grouped by where the screen shows them:
 * hero, section headers, renewal, status chips and labels, review progress, ledger reasons,
 * amounts, and actions and states. Each Copy pairs an English string with a Persian one. Picking
 * which string to show is left to Copy and to the screens that read these fields. The object is
 * built once, when WalletCopy is first used, and its fields are read-only vals, so every caller
 * sees the same instances.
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
 * Wallet-tab copy.
 */
internal object WalletCopy {
    // Hero.
    val title = Copy("Wallet", "کیف پول")
    /**
     * Every Copy here takes the English text first and the Persian text second, so new pairs must
     * keep that order.
     */
    val eyebrow = Copy("Balance & payments", "موجودی و پرداخت‌ها")
    val subtitle = Copy(
        "Top up once, then spend on plans whenever you like.",
        "یک بار شارژ کن، بعد هر وقت خواستی روی پلن خرج کن.",
    )
    /**
     * Caption for the main balance figure, apart from the smaller credited, reserved and total
     * phrases at the end of the object.
     */
    val balanceLabel = Copy("Available balance", "موجودی قابل استفاده")

    // Section headers.
    val ledgerEyebrow = Copy("Wallet history", "تاریخچه کیف پول")
    val ledgerTitle = Copy("Recent movements", "آخرین گردش‌ها")
    /**
     * The "newest first" wording only describes the order; nothing here sorts entries, so this
     * text must match whatever orders the ledger.
     */
    val ledgerDescription = Copy(
        "Every top-up, purchase, refund, and adjustment, newest first.",
        "هر شارژ، خرید، بازگشت وجه و تعدیلی، تازه‌ترین‌ها اول.",
    )

    val invoicesEyebrow = Copy("Invoices", "فاکتورها")
    val invoicesTitle = Copy("Top-up invoices", "فاکتورهای شارژ")
    /**
     * Only the invoices text says that paying adds value to the wallet; the payments section below
     * covers review of receipts instead.
     */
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
    /**
     * Sets up the two actions below: renewFromWallet for the wallet path and renewInTelegram for
     * the Telegram path.
     */
    val renewDescription = Copy(
        "Pay from your wallet for an instant renewal, or go to Telegram if it suits you better.",
        "با موجودی کیف پول تمدید آنی انجام بده، یا از طریق تلگرام اگر برایت راحت‌تر است.",
    )
    val renewFromWallet = Copy("Renew from wallet", "تمدید با کیف پول")
    val renewInTelegram = Copy("Renew in Telegram", "تمدید در تلگرام")
    /**
     * A separate field from noRenewal further down, so editing one text leaves the other
     * unchanged.
     */
    val renewEmpty = Copy(
        "No renewable service right now.",
        "فعلاً سرویس قابل تمدیدی وجود ندارد.",
    )

    // Status chips.
    val active = Copy("Active", "فعال")
    val pending = Copy("Pending", "در انتظار")
    val processing = Copy("Processing", "در حال پردازش")
    val failed = Copy("Failed", "ناموفق")
    /**
     * Same wording as invoiceExpired but a separate value, so chip and invoice labels can change
     * apart.
     */
    val expired = Copy("Expired", "منقضی شده")
    val unknown = Copy("Unknown", "نامشخص")
    /**
     * Short chip label for the state that the longer blocked message explains.
     */
    val blockedChip = Copy("Limited", "محدود")

    // Invoice status labels.
    val invoicePending = Copy("Awaiting payment", "در انتظار پرداخت")
    /**
     * Four invoice labels, kept apart from the payment status labels because invoices and payments
     * pass through different states.
     */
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
    /**
     * credit and debit are the direction-based fallbacks named above, used for reason codes that
     * have no text of their own.
     */
    val credit = Copy("Wallet credit", "اعتبار کیف پول")
    val debit = Copy("Wallet debit", "کسر از کیف پول")

    // Amount template filled with the "amount" argument.
    val money = Copy("{amount} toman", "{amount} تومان")

    // Generic actions and states.
    val pay = Copy("Pay now", "پرداخت")
    val create = Copy("Create invoice", "ساخت فاکتور")
    val openPayment = Copy("Open payment page", "باز کردن درگاه پرداخت")
    val paymentInstructions = Copy("Payment instructions", "راهنمای پرداخت")
    /**
     * Says "payment confirmation" rather than "receipt", unlike uploadReceipt below.
     */
    val sendReceipt = Copy("Send payment confirmation to Telegram", "تأیید پرداخت را به تلگرام بفرست")
    val openTelegramPayments = Copy("Open Telegram payment menu", "باز کردن منوی پرداخت تلگرام")
    val uploadReceipt = Copy("Upload receipt", "آپلود رسید")
    val copyCard = Copy("Copy card number", "کپی شماره کارت")
    /**
     * Confirmation shown after the copyCard action.
     */
    val copied = Copy("Card number copied.", "شماره کارت کپی شد.")
    /**
     * Worded as a full status sentence, like openTelegram, not as a short button label.
     */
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

    /**
     * These three are lowercase fragments, not full sentences, so they read as trailing text next
     * to an amount.
     */
    val credited = Copy("available for use", "قابل استفاده")
    val reserved = Copy("reserved for payments in progress", "در پرداخت‌های در حال بررسی")
    val total = Copy("latest wallet balance", "آخرین موجودی کیف پول")
}
