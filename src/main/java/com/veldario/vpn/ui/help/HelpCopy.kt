package com.veldario.vpn.ui.help

import com.veldario.vpn.brand.brandEn
import com.veldario.vpn.brand.brandFa
import com.veldario.vpn.brand.byBot
import com.veldario.vpn.brand.byMark
import com.veldario.vpn.ui.copy.Copy

/**
 * Bilingual copy for the Help screen: the tour card, the report context
 * preview, the support message composer and the support conversation.
 *
 * Every line is bilingual via [Copy].
 */
object HelpCopy {

    // ── Screen header ──────────────────────────────────────────────────────
    /** Card: re-open the welcome tour on demand. */
    val showTour = Copy("دیدن دوباره‌ٔ معرفی".replace("\u200c", ""), "Show the tour again")
    /**
     * The wing and shield variants say the same thing and differ only in the mark they name;
     * byMark picks between them, so a wording change has to be made in both.
     */
    val showTourSub = byMark(
        Copy(
            "بال، نور سبز و وضعیت‌ها در سه صفحه",
            "The wing, the green light and the states in three pages",
        ),
        Copy(
            "سپر، نور سبز و وضعیت‌ها در سه صفحه",
            "The shield, the green light and the states in three pages",
        ),
    )

    // ── Context preview: the chips a report sends ──────────────────────────
    //
    // Treat these as a product surface: changed wording (privacy claims
    // especially) changes what a tester may read as "what is sent".
    /** Preview above the "send as a report" card: what rides along. */
    val contextTitle = Copy("همراه پیام شما", "Sent with your message")
    val contextAttach = Copy("پیوست این جزئیات", "Attach these details")

    /** Labels for the attachable diagnostics chips the preview mirrors. */
    val contextConnection = Copy("اتصال", "Connection")
    val contextLocation = Copy("مکان", "Location")
    val contextProblem = Copy("آخرین مشکل", "Last problem")
    /**
     * Despite the property name, this label reads PC in both languages. contextOff also speaks of
     * "the type of PC", so the two should be kept in step.
     */
    val contextPhone = Copy("رایانه", "PC")
    val contextApp = Copy("نسخهٔ برنامه", "App version")
    val contextNetwork = Copy("شبکه", "Network")

    /** Privacy line under the preview, in plain words. */
    val contextPrivacy = Copy(
        "لینک اشتراک، رمزها و سایت‌هایی که باز کرده‌اید هرگز فرستاده نمی‌شوند.",
        "Your subscription link, passwords and browsing are never sent.",
    )

    /** What is still sent when the details are not attached. */
    val contextOff = Copy(
        "فقط متن شما، نوع رایانه و نسخهٔ برنامه فرستاده می‌شود.",
        "Only your words, the type of PC and the app version are sent.",
    )

    // ── Report composer ────────────────────────────────────────────────────
    /** Step 1: the subject chips. */
    val topicTitle = Copy("موضوع پیام", "What's it about?")
    /**
     * This repeats the wording of contextConnection but stays a separate value. That way a subject
     * chip and a diagnostics chip can be renamed independently.
     */
    val categoryConnection = Copy("اتصال", "Connection")
    val categorySpeed = Copy("سرعت", "Speed")
    val categoryPayment = Copy("پرداخت و تمدید", "Payment and renewal")
    val categoryAccount = Copy("حساب", "Account")
    val categoryData = Copy("اطلاعات حساب", "Your data")
    val categoryOther = Copy("موضوع دیگر", "Something else")
    val categoryGeneral = Copy("عمومی", "General")

    /** Step 2: which subscription the message is about. */
    val serviceTitle = Copy("دربارهٔ کدام اشتراک؟", "About which subscription?")

    /** Step 3: the describe field and its safety helper. */
    val noteLabel = Copy("چه اتفاقی افتاد؟", "What happened?")
    val notePlaceholder = Copy(
        "مثلاً: از صبح اینستاگرام روی اینترنت مخابرات باز نمی‌شود",
        "For example: Instagram won't load on my home internet since this morning",
    )
    /**
     * The helper and noteUnsafe give the same warning. The helper is shown up front, and
     * noteUnsafe appears only while the note looks like it holds a credential.
     */
    val noteHelper = Copy(
        "لینک اشتراک یا رمز عبور ننویسید.",
        "Don't include your subscription link or passwords.",
    )

    /** Inline error while the note looks like it holds a credential. */
    val noteUnsafe = Copy(
        "لینک، کد یا رمز را از متن پاک کنید.",
        "Please remove links, codes or passwords from the text.",
    )

    /** Step 4: optional Telegram username for a reply without an account. */
    val contactLabel = Copy(
        "آیدی تلگرام برای پاسخ (اختیاری)",
        "Telegram username for a reply (optional)",
    )
    val contactPlaceholder = Copy("آیدی تلگرام شما", "Your Telegram username")
    /**
     * This line pairs with contactUnsafe, which rejects anything other than a Telegram username in
     * this field.
     */
    val contactHelper = Copy(
        "وقتی وارد حساب نشده‌اید، فقط از این راه می‌توانیم جوابتان را بدهیم.",
        "Without an account, this is the only way we can reply.",
    )

    /** Inline error while the contact field holds something other than a username. */
    val contactUnsafe = Copy(
        "این متن را نمی‌توانیم بفرستیم؛ فقط آیدی تلگرام را بنویسید.",
        "We can't send this; write just your Telegram username.",
    )

    /** Step 5: optional screenshot. */
    val screenshotAdd = Copy("افزودن اسکرین‌شات", "Add a screenshot")
    val screenshotAddSub = Copy(
        "اختیاری؛ کمک می‌کند مشکل را زودتر ببینیم.",
        "Optional; it helps us see the problem sooner.",
    )
    val screenshotRemove = Copy("حذف اسکرین‌شات", "Remove the screenshot")
    val screenshotPickTitle = Copy("انتخاب تصویر صفحه", "Choose a screenshot")
    val screenshotFailed = Copy(
        "این تصویر پیوست نشد؛ تصویر دیگری را امتحان کنید.",
        "That image couldn't be attached; try another one.",
    )

    /**
     * send and sendReport name the same action for the two channels, a ticket versus an anonymous
     * report. Keep them parallel with channelTicket and channelAnonymous.
     */
    val send = Copy("ارسال پیام", "Send message")
    val sendReport = Copy("ارسال گزارش", "Send report")
    /**
     * The ticket and anonymous channel lines pair with sentTicketSub and sentReportSub below. The
     * first promises replies under Your messages, and the second has no reply path beyond the
     * optional Telegram username.
     */
    val channelTicket = Copy(
        "پاسخ پشتیبانی همین‌جا، در «پیام‌های شما» می‌آید.",
        "Support replies right here, under Your messages.",
    )
    val channelAnonymous = Copy(
        "بدون نیاز به حساب فرستاده می‌شود.",
        "Sent without needing an account.",
    )
    /** Shown when the device is offline. */
    val offlineHint = Copy(
        "رایانه به اینترنت وصل نیست؛ پیام را نگه می‌داریم و بعداً می‌فرستیم.",
        "You're offline; we'll keep your message and send it later.",
    )

    // ── Post-send acknowledgement ──────────────────────────────────────────
    val sentTitle = Copy("پیامتان رسید", "Message received")
    val sentTicketSub = Copy(
        "معمولاً ظرف چند ساعت همین‌جا جواب می‌دهیم.",
        "We usually reply here within a few hours.",
    )
    val sentReportSub = Copy(
        "ممنون! گزارش شما به دست ما رسید.",
        "Thank you; your report reached our team.",
    )
    /**
     * The queued state carries out the promise made by offlineHint, which says the message is kept
     * and sent later. The wording of the two should agree.
     */
    val queuedTitle = Copy("ذخیره شد", "Saved")
    val queuedSub = Copy(
        "وقتی اینترنت وصل شد، خودکار می‌فرستیم.",
        "We'll send it as soon as you're back online.",
    )
    val failedTitle = Copy("ارسال نشد", "Couldn't send")
    /**
     * This line tells the user their text is still in the field. It holds only while a failed send
     * leaves the composer contents in place.
     */
    val failedSub = Copy(
        "پیام به پشتیبانی نرسید؛ متن شما سر جایش است، دوباره امتحان کنید.",
        "We couldn't reach support; your text is still here, so try again.",
    )
    val openConversation = Copy("دیدن گفتگو", "Open the conversation")
    val writeAnother = Copy("نوشتن پیام دیگر", "Write another message")

    // ── Conversation list ──────────────────────────────────────────────────
    val messagesTitle = Copy("پیام‌های شما", "Your messages")
    /**
     * This covers the conversation list having no entries at all. threadEmpty covers a single open
     * conversation with no messages yet.
     */
    val messagesEmptyTitle = Copy("هنوز پیامی نفرستاده‌اید", "No messages yet")
    val messagesEmptySub = Copy(
        "پیام‌هایی که بفرستید و پاسخ‌های ما اینجا می‌آیند.",
        "Messages you send and our replies appear here.",
    )
    /** Link to every conversation; {n} is the count. */
    val seeAll = Copy("همهٔ پیام‌ها ({n})", "All messages ({n})")

    // Ticket status labels.
    val statusOpen = Copy("باز", "Open")
    /**
     * Ticket statuses run from open through review and reply to closed. closedNote and newMessage
     * are the copy shown once a ticket reaches statusClosed.
     */
    val statusReview = Copy("در حال بررسی", "In review")
    val statusReplied = Copy("پاسخ داده شد", "Replied")
    val statusWaitingSupport = Copy("در انتظار پشتیبانی", "Waiting for support")
    val statusClosed = Copy("بسته شد", "Closed")

    // ── Support thread ─────────────────────────────────────────────────────
    /** Section header for the other ways to reach support. */
    val otherWays = Copy("راه‌های دیگر", "Other ways")

    /** Differs by bot brand. */
    val reachUs = byBot(
        Copy("ارتباط با پشتیبانی", "Reach support"),
        Copy("گزارش و راهنما", "Report and guide"),
    )

    /**
     * This is listed under otherWays as an alternative to the in-app conversation.
     */
    val telegram = Copy("پشتیبانی در تلگرام", "Support in Telegram")
    /** Screen title once a conversation is open. */
    val conversation = Copy("گفتگو با پشتیبانی", "Conversation with support")

    /** Byline on the user's own bubble. */
    val you = Copy("شما", "You")
    /** Byline on a support bubble, named after the brand. */
    val supportTeam = Copy(
        "پشتیبانی $brandFa", "$brandEn support",
    )

    /** Headline on an automatic-diagnostics note. */
    val automatic = Copy("گزارش خودکار", "Automatic note")
    /** Time of the last message; {time} is filled in. */
    val started = Copy("آخرین پیام: {time}", "Last message: {time}")

    /** Reply field label and the reply button. */
    val replyLabel = Copy("پاسخ شما", "Your reply")
    val replyPlaceholder = Copy("پیامتان را بنویسید", "Write your message")
    val replySend = Copy("ارسال پاسخ", "Send reply")
    val replyFailed = Copy(
        "پاسخ فرستاده نشد؛ دوباره امتحان کنید.",
        "Your reply wasn't sent; please try again.",
    )
    /** Shown once a ticket is closed. */
    val closedNote = Copy(
        "این گفتگو بسته شده است. برای موضوع تازه، پیام جدید بفرستید.",
        "This conversation is closed. Send a new message for anything else.",
    )
    val newMessage = Copy("پیام جدید", "New message")
    val threadEmpty = Copy("هنوز پیامی در این گفتگو نیست.", "No messages in this conversation yet.")

    /** The conversation could not be loaded. */
    val loadFailedTitle = Copy("گفتگو باز نشد", "Couldn't open the conversation")
    val loadFailedSub = Copy(
        "ارتباط با پشتیبانی برقرار نشد؛ کمی بعد دوباره امتحان کنید.",
        "We couldn't reach support; try again in a moment.",
    )
    /**
     * This is the offline counterpart to loadFailedSub. It promises the conversation reopens on
     * reconnect rather than asking for a manual retry.
     */
    val offlineSub = Copy(
        "وقتی اینترنت وصل شد، گفتگو دوباره باز می‌شود.",
        "The conversation opens again once you're back online.",
    )
}
