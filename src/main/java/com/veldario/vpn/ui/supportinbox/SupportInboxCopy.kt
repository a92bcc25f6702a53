/*
 * Holds the support inbox's user-facing strings as Copy pairs, with the Persian text first and the
 * English second, matching the fa and en fields read in sentSubInApp. They are grouped into the
 * inbox list, its empty state, report rows, the conversation view and the reply notification. Some
 * values carry placeholders in braces, and only sentSubInApp(brand) fills one here, replacing
 * {brand} in both languages.
 */
package com.veldario.vpn.ui.supportinbox

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.ui.copy.Copy

/** Bilingual copy owned by the support inbox. */
object SupportInboxCopy {
    val title = Copy("پیام‌های پشتیبانی", "Support messages")

    val rowSub = Copy(
        "پاسخ گزارش‌هایتان را همین‌جا ببینید و جواب بدهید.",
        "Read and answer support's replies to your reports.",
    )
    val rowSubUnread = Copy(
        "پاسخ تازه از پشتیبانی دارید.",
        "You have a new reply from support.",
    )

    val emptyTitle = Copy("هنوز گفتگویی ندارید", "No conversations yet")
    val emptySub = Copy(
        "وقتی از «گزارش مشکل» چیزی بفرستید، پاسخ پشتیبانی اینجا می‌آید.",
        "When you send something from Report a problem, support's reply appears here.",
    )
    val emptyAction = Copy("گزارش مشکل", "Report a problem")

    /**
     * {ref} is not replaced in this object, so a caller must substitute it in both languages;
     * reportTitleNoRef gives the wording for when there is no reference.
     */
    val reportTitle = Copy("گزارش {ref}", "Report {ref}")
    val reportTitleNoRef = Copy("گزارش شما", "Your report")
    val statusOpen = Copy("در انتظار پشتیبانی", "Waiting for support")
    val statusAnswered = Copy("پاسخ داده شد", "Replied")
    val statusClosed = Copy("بسته شد", "Closed")

    val chatTitle = Copy("گفتگو با پشتیبانی", "Conversation with support")
    val pending = Copy("در صف ارسال…", "Waiting to send…")
    val failed = Copy("ارسال نشد؛ برای تلاش دوباره بزنید.", "Not sent; tap to try again.")
    val cannotReply = Copy(
        "در این گفتگو دیگر نمی‌توانید پیام بفرستید. برای موضوع تازه، یک گزارش جدید بفرستید.",
        "You can't write in this conversation any more. Send a new report for anything else.",
    )
    /**
     * {bot} stays literal here and has to be substituted in both fa and en before display.
     */
    val alsoInBot = Copy(
        "پاسخ‌ها در ربات {bot} هم فرستاده می‌شوند.",
        "Replies are also sent to {bot}.",
    )

    /**
     * sentSubInApp(brand) matches the exact token {brand}, so respelling it in either language
     * would leave the braces showing.
     */
    val sentSubInApp = Copy(
        "پاسخ پشتیبانی {brand} همین‌جا در «پیام‌های پشتیبانی» می‌آید و خبرتان می‌کنیم.",
        "{brand} support's reply will appear here under Support messages, and we'll let you know.",
    )

    val openConversation = Copy("دیدن گفتگو", "Open the conversation")

    /** [sentSubInApp] with `{brand}` replaced by the brand's name in each language. */
    fun sentSubInApp(brand: AppBrand): Copy = sentSubInApp
        .let { Copy(it.fa.replace("{brand}", brand.nameFa), it.en.replace("{brand}", brand.nameEn)) }

    // ---- Reply notification.

    val notificationTitle = Copy("پاسخ پشتیبانی {brand}", "{brand} support replied")
    /**
     * Unlike notificationTitle, this text has no placeholder, so it can be shown without any brand
     * substitution.
     */
    val notificationPublic = Copy(
        "پاسخ تازه‌ای از پشتیبانی دارید.",
        "You have a new reply from support.",
    )
    val channelName = Copy("پاسخ پشتیبانی", "Support replies")
}
