/*
 * Holds the visible text for the in-app store as read-only Copy pairs, Persian first and English
 * second, grouped by screen: linking the bot, the gift sheet, the plan sheet, checkout,
 * card-to-card, the settled order states and the promos around the gift. The object keeps no state
 * and has no methods. Braced tokens such as {bot}, {gb}, {days}, {price} and {amount} use the same
 * names in both texts of each pair, so renaming a token means editing both texts.
 */
package com.veldario.vpn.ui.store

import com.veldario.vpn.ui.copy.Copy

// Visible strings for the in-app store (the gift sheet, the plan sheet, card-to-card and
// the promo prompts), each as a Persian and an English text.
object StoreCopy {

    // Linking the bot.
    val linkTitle = Copy("یک بار به ربات وصل شوید", "Link the bot once")
    /**
     * Each language is two string pieces joined with +. The first piece ends in a space so the two
     * sentences do not run together.
     */
    val linkSentence = Copy(
        "برای خرید و دریافت هدیه، این برنامه یک بار به ربات {bot} در تلگرام وصل می‌شود. " +
            "در ربات «تأیید» را بزنید و به برنامه برگردید.",
        "To buy and to get your gift, this app links once to {bot} in Telegram. " +
            "Tap Approve in the bot, then come back here."
    )
    val linkAction = Copy("وصل شدن به ربات", "Link the bot")
    val linkWaiting = Copy("منتظر تأیید شما در ربات…", "Waiting for your approval in the bot…")
    /**
     * The {code} token is the only token in this pair and appears once in each language.
     */
    val linkCode = Copy("کد: {code}", "Code: {code}")
    val linkReopen = Copy("باز کردن دوبارهٔ ربات", "Open the bot again")
    val linkExpired = Copy("کد تأیید منقضی شد. دوباره امتحان کنید.", "The approval code expired. Try again.")
    /**
     * {bot} appears here, in linkSentence, in closedSentence and in rejectedNoReason, so these
     * four texts share one token name.
     */
    val linkDone = Copy("به ربات {bot} وصل است", "Linked to {bot}")

    // The gift sheet.
    val giftTitle = Copy("{gb} گیگ هدیه {days} روزه", "{gb} GB gift for {days} days")
    /**
     * It says the same thing as giftRowSub further down, but it ends with a full stop. The two are
     * separate members, so editing one leaves the other unchanged.
     */
    val giftSentence = Copy(
        "یک بار برای هر رایانه، رایگان.",
        "Once per PC, free."
    )
    val giftClaim = Copy("دریافت هدیه", "Get the gift")
    /**
     * This is the combined action beside giftClaim, just as linkAndPay sits beside payCard and
     * payWallet in checkout.
     */
    val giftLinkAndClaim = Copy("وصل شدن و دریافت", "Link and get it")
    val giftClaiming = Copy("در حال آماده‌سازی هدیه…", "Preparing your gift…")
    val giftDoneTitle = Copy("هدیهٔ شما آماده است", "Your gift is ready")
    val giftDoneSentence = Copy(
        "{gb} گیگ، {days} روز. زمان از اولین اتصال شروع می‌شود.",
        "{gb} GB, {days} days. The time starts at your first connection."
    )
    val giftPlansFrom = Copy(
        "بعد از هدیه، بسته‌ها از {price}",
        "After the gift, plans from {price}"
    )
    /**
     * This text and the four after it each give a different reason a gift is not handed out: the
     * PC already claimed one, the Telegram account already claimed one, the account is too new,
     * the gift is still being prepared, or today's gifts are used up.
     */
    val giftUsedDevice = Copy(
        "هدیهٔ این رایانه قبلاً گرفته شده است.",
        "This PC has already received its gift."
    )
    val giftUsedAccount = Copy(
        "این حساب تلگرام قبلاً هدیه گرفته است.",
        "This Telegram account has already received a gift."
    )
    val giftAccountTooNew = Copy(
        "این هدیه برای حساب‌هایی است که از قبل از ربات استفاده کرده‌اند. کمی بعد دوباره امتحان کنید.",
        "This gift is for accounts that already used the bot. Please try again in a little while."
    )
    val giftPreparing = Copy(
        "هدیهٔ شما هنوز در حال آماده‌سازی است. چند دقیقهٔ دیگر دوباره سر بزنید؛ لینک آن در ربات هم فرستاده می‌شود.",
        "Your gift is still being prepared. Check again in a few minutes; its link is also sent in the bot."
    )
    val giftCapReached = Copy(
        "هدیه‌های امروز تمام شد. فردا دوباره سر بزنید.",
        "Today's gifts are gone. Please check again tomorrow."
    )

    // The store row and the gift banner.
    val giftRowSub = Copy("یک بار برای هر رایانه، رایگان", "Once per PC, free")
    /**
     * {brand} is the only token here. In English it takes a possessive 's right after the closing
     * brace.
     */
    val giftBannerSentence = Copy(
        "هدیهٔ نصب {brand}، یک بار برای هر رایانه.",
        "{brand}'s install gift, once per PC."
    )
    val giftBannerAction = Copy("دریافت", "Get it")

    // The plan sheet.
    val storeTitle = Copy("خرید اشتراک", "Buy a plan")
    val storeRowSub = Copy("کارت به کارت یا کیف پول، در همین برنامه", "Card to card or wallet, right in the app")
    val unlimited = Copy("نامحدود", "Unlimited")
    /**
     * planData, days and perGb each hold one token and no surrounding sentence, so they fit inside
     * plan rows.
     */
    val planData = Copy("{gb} گیگ", "{gb} GB")
    val days = Copy("{days} روز", "{days} days")
    val perGb = Copy("{price} تومان هر گیگ", "{price} Toman per GB")
    /**
     * The Persian text uses the Persian percent sign ٪ after {pct}, and the English text uses the
     * Latin %. Each text keeps the sign its own script uses.
     */
    val discount = Copy("{pct}٪ تخفیف", "{pct}% off")
    /**
     * Only the Persian and English texts of price and perGb name the Toman unit. walletHeader,
     * walletBalance and walletShort reuse {amount} with no unit word around it.
     */
    val price = Copy("{amount} تومان", "{amount} Toman")
    val categories = Copy("دسته‌ها", "Categories")
    val walletHeader = Copy("موجودی کیف پول: {amount}", "Wallet balance: {amount}")
    val barHint = Copy("یک بسته را انتخاب کنید", "Pick a plan to continue")
    val continueAction = Copy("ادامه", "Continue")
    val closedTitle = Copy("فروش در برنامه فعلاً بسته است", "In-app sales are closed for now")
    val closedSentence = Copy("بسته‌ها را از ربات {bot} بخرید.", "Buy your plan in {bot}.")
    val buyInBot = Copy("خرید در ربات", "Buy in the bot")
    val loadFailed = Copy("بسته‌ها دریافت نشد", "The plans could not be loaded")

    // Checkout.
    val checkoutTitle = Copy("پرداخت", "Checkout")
    val renewTitle = Copy("تمدید", "Renew")
    /**
     * The Persian text quotes {name} with guillemets, and the English text uses escaped double
     * quotes inside the Kotlin string.
     */
    val renewingName = Copy("تمدید «{name}»", "Renewing \"{name}\"")
    val renewingChosen = Copy("تمدید اشتراک انتخاب‌شده", "Renewing the chosen subscription")
    val methodTitle = Copy("روش پرداخت", "Payment method")
    val methodCard = Copy("کارت به کارت", "Card to card")
    val methodCardSub = Copy("تأیید در چند دقیقه", "Approved in a few minutes")
    val methodWallet = Copy("کیف پول", "Wallet")
    val methodWalletSub = Copy("فوری", "Instant")
    val walletBalance = Copy("موجودی: {amount}", "Balance: {amount}")
    /**
     * {amount} stands for the shortfall, not the balance. With a balance of 40,000 and a price of
     * 100,000, the wording fits an amount of 60,000.
     */
    val walletShort = Copy("{amount} کم است", "{amount} short")
    val walletAfterLink = Copy("موجودی بعد از وصل شدن", "Balance shows once linked")
    val linkOnce = Copy("فقط یک بار: حساب را به ربات وصل کنید", "Just once: link your account to the bot")
    val payCard = Copy("پرداخت کارت به کارت", "Pay card to card")
    val payWallet = Copy("پرداخت از کیف پول", "Pay from the wallet")
    val linkAndPay = Copy("وصل شدن و پرداخت", "Link and pay")
    /**
     * This message and the three after it cover separate failure cases: offline, rate-limited, a
     * generic server failure, and too little wallet balance. Only insufficient points to other
     * payment routes.
     */
    val offline = Copy("اینترنت در دسترس نیست.", "No internet connection.")
    val rateLimited = Copy("درخواست‌ها زیاد بود. کمی بعد دوباره امتحان کنید.", "Too many tries. Please try again in a little while.")
    val server = Copy("انجام نشد. دوباره امتحان کنید.", "That did not work. Please try again.")
    val insufficient = Copy(
        "موجودی کیف پول کافی نیست. کارت به کارت بزنید یا کیف پول را در ربات شارژ کنید.",
        "Your wallet balance is not enough. Pay card to card, or top up the wallet in the bot."
    )
    /**
     * These two are failure texts for adding the subscription and for reading a receipt image.
     */
    val importFailed = Copy("اشتراک به برنامه اضافه نشد. دوباره امتحان کنید.", "The subscription was not added. Please try again.")
    val receiptUnreadable = Copy("این تصویر خوانده نشد. عکس دیگری انتخاب کنید.", "This image could not be read. Pick another one.")

    // The card-to-card page.
    val cardPageTitle = Copy("کارت به کارت", "Card to card")
    val orderTitle = Copy("سفارش", "Your order")
    /**
     * The three step names pay, receipt and delivery go with stepOf. They are declared in the
     * order the steps are listed.
     */
    val stepPay = Copy("واریز", "Pay")
    val stepReceipt = Copy("رسید", "Receipt")
    val stepDeliver = Copy("تحویل", "Delivery")
    /**
     * With n as 1, total as 3 and name as the English stepPay text, the English reads "Step 1 of
     * 3: Pay". All three tokens appear in both languages.
     */
    val stepOf = Copy("مرحلهٔ {n} از {total}: {name}", "Step {n} of {total}: {name}")
    val exactAmount = Copy("مبلغ دقیق", "Exact amount")
    val copyAmount = Copy("کپی مبلغ", "Copy the amount")
    val toCard = Copy("به کارت", "To card")
    /**
     * Word order differs between the two languages: the Persian puts the word for bank before
     * {name}, and the English puts Bank after it.
     */
    val bank = Copy("بانک {name}", "{name} Bank")
    val copyCard = Copy("کپی شماره کارت", "Copy the card number")
    val copied = Copy("کپی شد", "Copied")
    /**
     * {time} is used only here. windowClosed is the text for when that window has run out.
     */
    val payWithin = Copy("مهلت پرداخت: {time}", "Pay within {time}")
    val windowClosed = Copy("مهلت تمام شد", "Time is up")
    val payNote = Copy(
        "بعد از واریز، عکس رسید را بفرستید. اشتراک خودش به برنامه اضافه می‌شود.",
        "After the transfer, send a photo of the receipt. The subscription is added by itself."
    )
    val sendReceipt = Copy("ارسال رسید", "Send the receipt")
    val receiptPickTitle = Copy("عکس رسید را انتخاب کنید", "Choose the receipt picture")
    val cancelOrder = Copy("لغو سفارش", "Cancel the order")
    val summaryPlan = Copy("بسته", "Plan")
    val summaryPrice = Copy("مبلغ", "Price")
    val summaryMethod = Copy("روش", "Method")
    val summaryTime = Copy("زمان", "Time")

    // The settled states.
    val reviewTitle = Copy("رسید در حال بررسی است", "Your receipt is being checked")
    /**
     * Like payNote, this text tells the user that the subscription is added by itself, so both
     * texts should change together if that wording changes.
     */
    val reviewSentence = Copy(
        "معمولاً چند دقیقه طول می‌کشد. می‌توانید برنامه را ببندید؛ اشتراک خودش اضافه می‌شود.",
        "This usually takes a few minutes. You can close the app; the subscription is added by itself."
    )
    val deliveredTitle = Copy("اشتراک شما آماده است", "Your subscription is ready")
    val importing = Copy("در حال افزودن اشتراک…", "Adding the subscription…")
    val addAgain = Copy("افزودن دوباره", "Add it again")
    val connect = Copy("اتصال", "Connect")
    val rejectedTitle = Copy("رسید تأیید نشد", "The receipt was not approved")
    /**
     * Only {bot} appears here, and the text carries no reason field. That sets it apart from a
     * rejection that gives a stated cause.
     */
    val rejectedNoReason = Copy("برای جزئیات به ربات {bot} پیام دهید.", "Message {bot} for the details.")
    val cancelledTitle = Copy("سفارش لغو شد", "The order was cancelled")
    val expiredTitle = Copy("مهلت این سفارش تمام شد", "This order has expired")
    /**
     * orderAgain carries no token, so it can follow rejectedTitle, cancelledTitle or expiredTitle
     * unchanged.
     */
    val orderAgain = Copy("هر وقت خواستید، دوباره سفارش دهید.", "You can order again any time.")
    val newOrder = Copy("سفارش تازه", "New order")

    // The promo prompts around the gift.
    val promoSoftTitle = Copy("از هدیه راضی هستید؟", "Enjoying your gift?")
    val promoFrom = Copy("بسته‌های کامل از {price}", "Full plans from {price}")
    /**
     * This is the counterpart of promoFrom with no {price} token, for use when there is no price
     * to show.
     */
    val promoNoPrice = Copy(
        "بستهٔ کامل را در همین برنامه بخرید.",
        "Buy a full plan right in the app."
    )
    val promoStrongTitle = Copy("هدیه رو به پایان است", "Your gift is running out")
    val promoEndedTitle = Copy("هدیه تمام شد", "Your gift has ended")
    /**
     * promoStrongTitle and promoEndedTitle share this one sentence. Its {price} token matches the
     * one in promoFrom and giftPlansFrom.
     */
    val promoStrongSentence = Copy(
        "بدون قطعی ادامه دهید: بسته‌ها از {price}",
        "Keep going without a break: plans from {price}"
    )
    val promoAction = Copy("خرید بسته", "Buy a plan")
}
