/*
 * Holds every piece of text the bug-report screens show, each one a Copy that pairs a Persian text
 * with its English counterpart. The values are grouped in the order a report moves through: the
 * entry points, the form, the diagnostics toggle, the screenshot, sending, and then the failed,
 * sent, queued and rate-limited outcomes. Nothing here holds state or logic, so any behaviour a
 * string promises must stay true in the code that sends reports.
 */
package com.veldario.vpn.ui.bugreport

import com.veldario.vpn.ui.copy.Copy

/**
 * Every string on the bug-report surface, in Persian and English.
 */
object BugReportCopy {

    val title = Copy("گزارش مشکل", "Report a problem")

    val entrySub = Copy(
        fa = "مشکل را بنویسید؛ پشتیبانی با جزئیات فنی آن را بررسی می‌کند",
        en = "Tell us what went wrong; support gets the technical details too",
    )
    /**
     * This is a second entry label, worded for reporting a specific problem rather than the
     * general entry that uses title and entrySub.
     */
    val entryFromError = Copy(
        fa = "گزارش این مشکل",
        en = "Report this problem",
    )

    // ── form ──────────────────────────────────────────────────────────────────
    val intro = Copy(
        fa = "چند کلمه بنویسید چه شد. گزارش با شمارهٔ پیگیری به پشتیبانی می‌رسد.",
        en = "Say in a few words what happened. Your report reaches support with a reference number.",
    )

    /**
     * This is the heading over the category choices; each cat value below is one selectable kind
     * of problem.
     */
    val categoryTitle = Copy(fa = "مشکل از چه نوعی است؟", en = "What kind of problem?")
    val catCantConnect = Copy(fa = "وصل نمی‌شود", en = "Can't connect")
    val catSlow = Copy(fa = "کند است", en = "Slow")
    val catDisconnects = Copy(fa = "مدام قطع می‌شود", en = "Keeps disconnecting")
    val catAppCrash = Copy(fa = "برنامه بسته می‌شود یا گیر می‌کند", en = "App crashes or freezes")
    val catUpdate = Copy(fa = "به‌روزرسانی", en = "Updating")
    val catAccount = Copy(fa = "حساب و اشتراک", en = "Account and subscription")
    val catOther = Copy(fa = "موضوع دیگر", en = "Something else")
    val catPayment = Copy(fa = "مشکل پرداخت", en = "Payment problem")

    val messageLabel = Copy(fa = "چه اتفاقی افتاد؟", en = "What happened?")

    val messagePlaceholder = Copy(
        fa = "مثلاً: از دیشب روی وای‌فای خانه وصل نمی‌شود، ولی با گوشی وصل می‌شود",
        en = "For example: since last night it won't connect on my home Wi-Fi, but my phone connects",
    )

    /**
     * messageHelper and messageTooLong both state a 2000-character cap, in Persian digits in fa
     * and Latin digits in en, so both strings and both languages must change together with the
     * cap.
     */
    val messageHelper = Copy(
        fa = "اختیاری؛ تا ۲۰۰۰ نویسه",
        en = "Optional; up to 2000 characters",
    )

    /**
     * This promises that links, codes and numbers are removed before sending, so the wording must
     * match what is actually stripped.
     */
    val messageScrubbed = Copy(
        fa = "لینک‌ها، کدها و شماره‌ها پیش از فرستادن پاک می‌شوند.",
        en = "Links, codes and phone numbers are removed before sending.",
    )

    val messageTooLong = Copy(
        fa = "متن بلند است؛ فقط ۲۰۰۰ نویسهٔ اول فرستاده می‌شود.",
        en = "That's long; only the first 2000 characters are sent.",
    )

    // ── diagnostics toggle ────────────────────────────────────────────────────
    val attachTitle = Copy(fa = "پیوست اطلاعات عیب‌یابی", en = "Attach diagnostics")

    /**
     * attachOn and attachOff describe the two states of the diagnostics toggle, and each lists
     * exactly what is sent in that state.
     */
    val attachOn = Copy(
        fa = "وضعیت اتصال، رخدادهای اخیر و گزارش کار برنامه، بدون لینک اشتراک، رمزها و سایت‌هایی که باز کرده‌اید.",
        en = "Connection state, recent events and the app's log, without your subscription link, passwords or browsing.",
    )

    val attachOff = Copy(
        fa = "فقط متن شما، نوع رایانه و نسخهٔ برنامه فرستاده می‌شود.",
        en = "Only your words, the type of PC and the app version are sent.",
    )

    /**
     * These are short labels for the connection, route, app version, PC and network details shown
     * with the diagnostics.
     */
    val contextState = Copy(fa = "اتصال", en = "Connection")
    val contextRoute = Copy(fa = "مسیر", en = "Route")
    val contextApp = Copy(fa = "نسخهٔ برنامه", en = "App version")
    val contextPc = Copy(fa = "رایانه", en = "PC")
    val contextNetwork = Copy(fa = "شبکه", en = "Network")

    // ── screenshot ────────────────────────────────────────────────────────────
    val screenshotTitle = Copy(fa = "تصویر (اختیاری)", en = "Picture (optional)")

    /**
     * There are two ways to add a picture: capturing the app window or choosing a file, and each
     * comes with its own subtitle.
     */
    val screenshotCapture = Copy(fa = "تصویر پنجرهٔ برنامه", en = "Capture this window")
    val screenshotCaptureSub = Copy(
        fa = "صفحه‌ای که پیش از باز کردن گزارش می‌دیدید",
        en = "The page you were on before opening the report",
    )
    val screenshotPick = Copy(fa = "انتخاب تصویر…", en = "Choose a picture…")
    val screenshotPickSub = Copy(
        fa = "یک عکس از صفحه یا پیام خطا",
        en = "A screenshot or a photo of the error",
    )
    val screenshotPickTitle = Copy(
        fa = "انتخاب تصویر برای گزارش",
        en = "Choose a picture for the report",
    )
    val screenshotRemove = Copy(fa = "برداشتن تصویر", en = "Remove picture")
    val screenshotFailed = Copy(
        fa = "این تصویر خوانده نشد. تصویر دیگری انتخاب کنید.",
        en = "That picture couldn't be read. Choose another PNG or JPG.",
    )
    /**
     * This is a caption for a picture taken from the app window, as opposed to one chosen from a
     * file.
     */
    val screenshotWindow = Copy(fa = "پنجرهٔ برنامه", en = "App window")

    // ── send ──────────────────────────────────────────────────────────────────
    val send = Copy(fa = "فرستادن گزارش", en = "Send report")
    /**
     * This is the in-progress wording that goes with the send label.
     */
    val sending = Copy(fa = "در حال فرستادن…", en = "Sending…")

    /**
     * This note tells users who are not signed in that their report reaches support without their
     * name.
     */
    val signedOutNote = Copy(
        fa = "وارد حساب نشده‌اید؛ گزارش بدون نام به پشتیبانی می‌رسد.",
        en = "You're not signed in; the report reaches support without your name.",
    )

    // ── failure ───────────────────────────────────────────────────────────────
    val failedTitle = Copy(fa = "فرستاده نشد", en = "Not sent")
    /**
     * The text tells the user to shorten the message or drop the picture before retrying with the
     * retry label.
     */
    val failedSub = Copy(
        fa = "سرور این گزارش را نپذیرفت. متن را کوتاه‌تر کنید یا تصویر را بردارید و دوباره بفرستید.",
        en = "The server didn't accept this report. Shorten it or remove the picture, then send again.",
    )
    val retry = Copy(fa = "دوباره بفرست", en = "Send again")

    // ── success ───────────────────────────────────────────────────────────────
    val sentTitle = Copy(fa = "گزارش شما رسید", en = "Your report is in")
    val sentSub = Copy(
        fa = "پشتیبانی آن را بررسی می‌کند و پاسخ را در ربات می‌فرستد.",
        en = "Support will look at it and reply in the bot.",
    )

    /**
     * This labels the reference number that the intro text promises comes with each report.
     */
    val sentRef = Copy(fa = "شمارهٔ پیگیری", en = "Reference")

    /**
     * These are the actions on the sent screen: open the bot, copy the reference, confirm the
     * copy, start another report, or close.
     */
    val openBot = Copy(fa = "باز کردن ربات", en = "Open the bot")
    val copyRef = Copy(fa = "کپی شماره", en = "Copy number")
    val refCopied = Copy(fa = "کپی شد", en = "Copied")
    val another = Copy(fa = "گزارش دیگر", en = "Another report")
    val done = Copy(fa = "بستن", en = "Close")

    // ── queued ────────────────────────────────────────────────────────────────
    val queuedTitle = Copy(fa = "روی این رایانه نگه داشته شد", en = "Saved on this PC")
    /**
     * queuedSub and rateLimitedSub both promise the report will go out later on its own, even
     * after this page is closed.
     */
    val queuedSub = Copy(
        fa = "به اینترنت که وصل شوید، خودش فرستاده می‌شود؛ حتی اگر این صفحه را ببندید.",
        en = "It goes out by itself once you're online, even if you close this page.",
    )

    // ── rate limit ────────────────────────────────────────────────────────────
    val rateLimitedSub = Copy(
        fa = "چند گزارش پشت‌سرهم فرستاده‌اید؛ این یکی کمی بعد خودش فرستاده می‌شود.",
        en = "You've sent several reports in a row; this one goes out by itself a little later.",
    )
}
