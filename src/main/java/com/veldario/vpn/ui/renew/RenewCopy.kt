package com.veldario.vpn.ui.renew

import com.veldario.vpn.brand.brandEn
import com.veldario.vpn.brand.brandFa
import com.veldario.vpn.brand.byBot
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.shell.RenewHandoff

/**
 * Every user-visible string of the renewal hand-off, in both languages; every string has its
 * English twin.
 */
object RenewCopy {
    // ── picker ────────────────────────────────────────────────────────────────
    val which = Copy(
        fa = "کدام اشتراک؟",
        en = "Which subscription?",
    )

    /**
     * $brandFa and $brandEn are interpolated once, at object initialisation, so every string here
     * holds the brand values of that moment.
     */
    val howItWorks = Copy(
        fa = "تمدید در ربات تلگرام $brandFa انجام می‌شود و همین اشتراک تمدید می‌شود؛ اشتراک جدیدی ساخته نمی‌شود.",
        en = "Renewal happens in the $brandEn Telegram bot and extends this subscription, not a new one.",
    )

    val stepsTitle = Copy(
        fa = "تمدید چطور انجام می‌شود",
        en = "How renewal works",
    )

    /** Step 1 when the bot recognises this exact subscription. */
    val step1 = Copy(
        fa = "ربات تلگرام $brandFa با همین اشتراک باز می‌شود",
        en = "The $brandEn Telegram bot opens on this subscription",
    )

    /** Step 1 when the bot could not be matched to the subscription. */
    val step1Choose = Copy(
        fa = "ربات تلگرام $brandFa باز می‌شود؛ اشتراکتان را آنجا انتخاب کنید",
        en = "The $brandEn Telegram bot opens; choose your subscription there",
    )

    /** Step 1 when the website comes first: the renewal page opens in a browser. */
    val step1Web = Copy(
        fa = "صفحهٔ تمدید $brandFa در مرورگر باز می‌شود",
        en = "$brandEn's renewal page opens in your browser",
    )

    val step2 = Copy(
        fa = "پرداخت را همان‌جا انجام دهید",
        en = "Pay there",
    )

    val step3 = Copy(
        fa = "به برنامه برگردید؛ اشتراک خودکار به‌روز می‌شود",
        en = "Come back; your subscription updates itself",
    )

    val sameSubscription = Copy(
        fa = "همین اشتراک تمدید می‌شود؛ اشتراک جدیدی ساخته نمی‌شود.",
        en = "This same subscription is extended, not replaced.",
    )

    /** What happens if Telegram Desktop does not open, worded by whether a web portal exists. */
    val telegramFallback = if (RenewHandoff.hasWebPortal)
        /**
         * hasWebPortal is read once, when RenewCopy is first initialised; a later change to it
         * does not switch this wording.
         */
        Copy(
            fa = "اگر تلگرام دسکتاپ باز نشد، صفحهٔ تمدید در وب‌سایت باز می‌شود.",
            en = "If Telegram Desktop doesn't open, the renewal page opens on the website.",
        )
    else
        Copy(
            fa = "اگر تلگرام دسکتاپ باز نشد، لینک ربات در مرورگر باز می‌شود.",
            en = "If Telegram Desktop doesn't open, the bot's link opens in your browser.",
        )

    /** Without the VPN, Telegram usually will not open, so the website is offered first. */
    val websiteFirst = Copy(
        fa = "بدون VPN، تلگرام معمولاً باز نمی‌شود؛ برای همین اول وب‌سایت را پیشنهاد می‌کنیم.",
        en = "Telegram often won't open without the VPN, so the website comes first.",
    )

    val payInApp = Copy(
        fa = "پرداخت در برنامه",
        en = "Pay in the app",
    )

    // ── seller-managed story ──────────────────────────────────────────────────
    // Used when the renewal hand-off is unavailable and only the seller can renew.

    val sellerStep1 = Copy(
        fa = "از فروشنده‌ای که اشتراک را از او خریده‌اید بخواهید آن را تمدید کند",
        en = "Ask the seller you bought this subscription from to renew it",
    )

    /**
     * The quoted button name must stay identical to checkRenewal's text in each language, or this
     * step points at a label the user cannot find.
     */
    val sellerStep2 = Copy(
        fa = "بعد از تمدید، «بررسی تمدید» را بزنید",
        en = "Once they have, press Check for renewal",
    )

    val sellerStep3 = Copy(
        fa = "اشتراک همین‌جا به‌روز می‌شود",
        en = "Your subscription updates right here",
    )

    val checkRenewal = Copy(
        fa = "بررسی تمدید",
        en = "Check for renewal",
    )

    // ── dead ends ─────────────────────────────────────────────────────────────
    val noService = Copy(
        fa = "اشتراکی برای تمدید ندارید",
        en = "Nothing to renew yet",
    )

    val noServiceSub = Copy(
        fa = "اول لینک اشتراک را اضافه کنید.",
        en = "Add your subscription link first.",
    )

    // ── expiry ────────────────────────────────────────────────────────────────
    val expired = Copy(fa = "تمام شده", en = "Expired")
    val soon = Copy(fa = "رو به پایان", en = "Ending soon")
    val active = Copy(fa = "فعال", en = "Active")

    // ── poller ────────────────────────────────────────────────────────────────
    val checkingTitle = Copy(
        fa = "در حال بررسی تمدید…",
        en = "Checking your renewal…",
    )

    val checkingMessage = Copy(
        fa = "آخرین اطلاعات اشتراک شما را از $brandFa می‌گیریم.",
        en = "Getting your subscription's latest details from $brandEn.",
    )

    // ── result ────────────────────────────────────────────────────────────────
    val renewedTitle = Copy(
        fa = "اشتراک تمدید شد",
        en = "Subscription renewed",
    )

    /** "«name» has been topped up": the date, the volume, or both. */
    val renewedDays = Copy(
        fa = "{days} به «{name}» اضافه شد.",
        en = "{days} added to “{name}”.",
    )

    /**
     * {data} and {name} are literal tokens for the caller to replace; both languages use the same
     * token names, so one substitution serves either text.
     */
    val renewedData = Copy(
        fa = "{data} حجم به «{name}» اضافه شد.",
        en = "{data} of data added to “{name}”.",
    )

    /**
     * Both {days} and {data} must be filled here; use this only when both figures are known, and
     * renewedDays or renewedData when just one is.
     */
    val renewedBoth = Copy(
        fa = "{days} و {data} حجم به «{name}» اضافه شد.",
        en = "{days} and {data} of data added to “{name}”.",
    )

    /** When neither figure is known, say the one true thing instead of inventing one. */
    val renewedGeneric = Copy(
        fa = "«{name}» دوباره آماده است.",
        en = "“{name}” is ready again.",
    )

    val renewedDone = Copy(
        fa = "عالی",
        en = "Great",
    )

    // ── still winding its way through payment ─────────────────────────────────
    val notYetTitle = Copy(
        fa = "هنوز تمدیدی ثبت نشده",
        en = "No renewal yet",
    )

    /** Picks the bot's wording or the seller's, by [byBot]. */
    val notYetMessage = byBot(
        Copy(
            fa = "اگر پرداخت کرده‌اید، بعد از تأیید، اشتراک خودکار به‌روز می‌شود و همین‌جا خبرتان می‌کنیم.",
            en = "If you've paid, your subscription updates itself once the payment is confirmed, and we'll tell you right here.",
        ),
        Copy(
            fa = "وقتی فروشنده اشتراک را تمدید کرد، اشتراک خودکار به‌روز می‌شود و همین‌جا خبرتان می‌کنیم.",
            en = "Once your seller has renewed it, your subscription updates itself and we'll tell you right here.",
        ),
    )

    val checkAgain = Copy(
        fa = "بررسی دوباره",
        en = "Check again",
    )

    val backToTelegram = Copy(
        fa = "بازگشت به تلگرام",
        en = "Back to Telegram",
    )

    val waitingNote = Copy(
        fa = "اگر پرداخت کرده‌اید، بعد از تأیید، اشتراک خودکار به‌روز می‌شود و خبرتان می‌کنیم.",
        en = "If you paid, your subscription updates by itself once the payment is confirmed, and we'll tell you.",
    )

    /**
     * The renewal steps for this context: the seller's steps when the hand-off is unavailable,
     * otherwise the bot or website steps.
     */
    fun steps(subscriptionId: String?, websiteFirst: Boolean): List<Copy> =
        if (!RenewHandoff.available) {
            // The seller path ignores both subscriptionId and websiteFirst, since only the seller
            // can renew here.
            listOf(sellerStep1, sellerStep2, sellerStep3)
        } else {
            // Three steps either way, and only step 1 depends on the context; websiteFirst is
            // tested before botKnows, so it wins even when the bot would know the subscription.
            listOf(
                when {
                    // The website comes first, so step 1 names the page that opens.
                    websiteFirst -> step1Web
                    // A null id makes both sides telegramUri(null), so it never counts as known
                    // and falls through to step1Choose.
                    botKnows(subscriptionId) -> step1
                    else -> step1Choose
                },
                step2,
                step3,
            )
        }

    /**
     * Would the bot open on exactly this subscription? True when the subscription changes the
     * [RenewHandoff.telegramUri] link.
     */
    fun botKnows(subscriptionId: String?) =
        RenewHandoff.telegramUri(subscriptionId) != RenewHandoff.telegramUri(null)
}
