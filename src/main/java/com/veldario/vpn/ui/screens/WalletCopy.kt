package com.veldario.vpn.ui.screens

import com.veldario.vpn.ui.copy.Copy

/**
 * Each entry gives the Persian text first and the English second. Any {name} placeholder appears
 * in both texts, so one substitution works for either language.
 */
object WalletCopy {
    val balance = Copy("موجودی کیف پول", "Wallet balance")
    /**
     * The unit is already part of this text. Appending currency after it would print the unit
     * twice.
     */
    val money = Copy("{amount} تومان", "{amount} toman")
    val currency = Copy("تومان", "toman")
    val latestInvoice = Copy("آخرین فاکتور", "Latest invoice")
    val noInvoiceYet = Copy("هنوز فاکتوری ساخته نشده", "No invoice yet")
    /**
     * The Persian text is the same as renewal below, but the English differs ("Renew a service" vs
     * "Service renewal"). Keep the two entries separate rather than merging them.
     */
    val renew = Copy("تمدید اشتراک", "Renew a service")
    val renewChoose = Copy("انتخاب اشتراک برای تمدید", "Choose the service to renew")
    /**
     * The date only fills {date}. When there is no end date, renewNoEnd is the matching text to
     * show instead.
     */
    val renewEnds = Copy("پایان: {date}", "Ends {date}")
    val renewNoEnd = Copy("بدون تاریخ پایان", "No end date")
    val renewHint = Copy(
        "فاکتور تمدید ساخته می‌شود و می‌توانید پایین همین صفحه پرداختش کنید.",
        "We create a renewal invoice; you pay it right below on this page.",
    )
    val createInvoice = Copy("ساخت فاکتور تمدید", "Create renewal invoice")
    val noService = Copy("هنوز اشتراکی برای تمدید ندارید.", "You have no service to renew yet.")

    val invoices = Copy("فاکتورها", "Invoices")
    /**
     * The {id} placeholder is filled the same way in invoiceTitle and paymentTitle, so changing
     * one pattern should be mirrored in the other.
     */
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
    /**
     * The {amount} placeholder takes the already formatted amount; the wording adds no unit of its
     * own.
     */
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
