/*
 * Holds the onboarding, link-import, sign-in, update-prompt and lock-screen strings as Copy
 * values, each pairing Persian text with English text. Brand-dependent strings are built in three
 * ways: by Kotlin string templates on brandFa and brandEn, by passing two Copy variants to byMark
 * or byBot, or by checking whether AppBrand.current has a websiteUrl. These are vals of an object,
 * so all of them, including the brand-dependent choices, are computed once when the object is
 * first accessed and do not change afterwards. Curly-brace tokens such as {version} stay as
 * literal text for the display code to fill.
 */
package com.veldario.vpn.ui.onboarding

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.brand.brandEn
import com.veldario.vpn.brand.brandFa
import com.veldario.vpn.brand.byBot
import com.veldario.vpn.brand.byMark
import com.veldario.vpn.ui.copy.Copy

/**
 * متن‌های onboarding به فارسی و انگلیسی.
 *
 * متن‌هایی که به brand بستگی دارند با byMark/byBot و brandFa/brandEn ساخته می‌شوند؛
 * {token}ها جای مقدارهایی هستند که هنگام نمایش پر می‌شوند.
 */
object OnboardingCopy {

    // ── splash / انتخاب زبان ───────────────────────────────────────────
    val splashSlow = Copy(
        fa = "اینترنت کند است؛ همچنان در حال تلاش هستیم…",
        en = "The network is slow; still trying…",
    )
    /**
     * A plain pair with no brand input, so it reads the same in every build.
     */
    val chooseLanguage = Copy(
        fa = "زبان برنامه را انتخاب کنید",
        en = "Choose your language",
    )
    /**
     * $brandFa and $brandEn are Kotlin templates, not display tokens. They are evaluated once
     * during object initialisation, so the brand name is fixed into this text rather than
     * substituted later the way {step} is.
     */
    val languageGreeting = Copy(
        fa = "سلام، به $brandFa خوش آمدید",
        en = "Hello, and welcome to $brandEn",
    )
    /**
     * Tells the user the language choice is not final. The Settings wording must stay accurate for
     * both languages.
     */
    val languageChangeLater = Copy(
        fa = "بعداً هم می‌توانید از تنظیمات عوضش کنید.",
        en = "You can change it later in Settings.",
    )

    // ── تور ──────────────────────────────────────────────────────────────
    val tourSkip = Copy(fa = "رد شدن", en = "Skip")
    /**
     * Skip, Next and Let's begin carry no tokens and no brand, so they are identical across
     * builds.
     */
    val tourNext = Copy(fa = "بعدی", en = "Next")
    /**
     * Separate from tourNext, which lets the closing step of the tour use a different label from
     * the steps before it.
     */
    val tourStart = Copy(fa = "شروع کنیم", en = "Let's begin")
    /**
     * Uses the keys {step} and {total}. stepOf further down says the same thing with {n} and
     * {total}, so whatever fills these must use the keys of the Copy it was handed.
     */
    val tourStep = Copy(fa = "مرحلهٔ {step} از {total}", en = "Step {step} of {total}")

    /**
     * byMark receives two variants. The first speaks of a wing that opens a gate, the second of a
     * shield. Which one ends up here is decided inside byMark at initialisation, so wording
     * changes belong in both variants and both languages.
     */
    val tourWingTitle = byMark(
        Copy(
            fa = "روی بال کلیک کنید تا دروازه باز شود",
            en = "Click the wing; the gate opens",
        ),
        Copy(
            fa = "روی سپر کلیک کنید تا وصل شوید",
            en = "Click the shield to connect",
        ),
    )
    /**
     * Has no byMark split, so it must stay neutral about wing or shield. It works for either title
     * above it.
     */
    val tourWingSentence = Copy(
        fa = "فقط یک کلیک کافی است؛ بهترین مسیر را برای اینترنت شما پیدا می‌کنیم و وصل می‌شویم.",
        en = "One click is enough: we find the best route for your network and connect.",
    )

    /**
     * The title is shared by both marks. Only the sentence below changes with the mark.
     */
    val tourGreenTitle = Copy(fa = "سبز یعنی اتصال تأیید شده", en = "Green means verified")
    /**
     * Same byMark split as tourWingTitle. The variants differ only in where the light sits (behind
     * the gate or on the shield). The promise that green means the exit country was checked is
     * identical in all four texts.
     */
    val tourGreenSentence = byMark(
        Copy(
            fa = "نور دروازه فقط وقتی سبز می‌شود که مطمئن شویم خروجی شما همان کشوری است که انتخاب کرده‌اید.",
            en = "The light behind the gate turns green only once we've checked that your traffic leaves from the country you chose.",
        ),
        Copy(
            fa = "نور سپر فقط وقتی سبز می‌شود که مطمئن شویم خروجی شما همان کشوری است که انتخاب کرده‌اید.",
            en = "The shield's light turns green only once we've checked that your traffic leaves from the country you chose.",
        ),
    )

    /**
     * The English title is not a literal rendering of the Persian, which speaks of outages and
     * slowness. Each side is written for its own readers.
     */
    val tourHonestTitle = Copy(fa = "قطعی و کندی؟ حواسمان هست", en = "Network pushing back? We've got it")
    /**
     * Names amber as self-repair and red as needing the user. These are the same two situations
     * labelled Restoring and Needs you in the tone labels below.
     */
    val tourHonestSentence = Copy(
        fa = "زرد یعنی خودمان در حال درست کردن اتصال هستیم؛ قرمز یعنی به کمک شما نیاز داریم و دقیقاً می‌گوییم چه کنید.",
        en = "Amber means we're restoring the connection ourselves; red means we need you, and we'll say exactly what to do.",
    )

    // برچسب‌های وضعیت اتصال
    val toneReady = Copy(fa = "آماده", en = "Ready")
    /**
     * The five tone labels are short status words with no tokens, one for each connection state
     * the UI names.
     */
    val toneWorking = Copy(fa = "در حال اتصال", en = "Connecting")
    /**
     * Not word-for-word: the Persian word means secure, while the English says Verified.
     */
    val toneVerified = Copy(fa = "امن", en = "Verified")
    val toneRestoring = Copy(fa = "بازیابی", en = "Restoring")
    val toneNeedsYou = Copy(fa = "منتظر شما", en = "Needs you")

    // ── خوشامد / درِ ورود ───────────────────────────────────────────────
    val welcomeKicker = Copy(fa = "به $brandFa خوش آمدید", en = "Welcome to $brandEn")
    /**
     * The title carries no brand. The brand appears only in welcomeKicker above it.
     */
    val welcomeTitle = Copy(fa = "بیایید وصلتان کنیم", en = "Let's get you connected")
    /**
     * byBot gets a variant that names the Telegram bot alongside a seller and a variant that names
     * only a seller. byBot picks one at initialisation, so the bot should appear only in the first
     * variant.
     */
    val welcomeSentence = byBot(
        Copy(
            fa = "لینک اشتراک را از ربات تلگرام یا فروشنده گرفته‌اید؟ از همین‌جا شروع کنید.",
            en = "Got a subscription link from our Telegram bot or your seller? Start here.",
        ),
        Copy(
            fa = "لینک اشتراک را از فروشنده گرفته‌اید؟ از همین‌جا شروع کنید.",
            en = "Got a subscription link from your seller? Start here.",
        ),
    )
    /**
     * haveLink and noLink are the two answers on the welcome screen. Their texts do not depend on
     * the brand.
     */
    val haveLink = Copy(fa = "لینک اشتراک دارم", en = "I have a subscription link")
    val noLink = Copy(fa = "هنوز اشتراک ندارم", en = "I don't have one yet")
    /**
     * Mentions Telegram in both languages with no byBot split, unlike welcomeSentence. It
     * therefore appears unchanged in every build. Its two options match the freeTest and
     * buyInTelegram labels.
     */
    val noLinkSentence = Copy(
        fa = "رایگان امتحانش کنید یا اشتراک را در تلگرام بخرید.",
        en = "Try it for free, or buy a subscription in Telegram.",
    )

    // ── درگاه‌ها ─────────────────────────────────────────────────────────
    val buyInTelegram = Copy(fa = "خرید در تلگرام", en = "Buy in Telegram")
    /**
     * One label covers two sources, a capture of the screen and the clipboard. cameraMissing is
     * the message used when neither source yields a code.
     */
    val doorScan = Copy(fa = "کیوآر از صفحه یا کلیپ‌بورد", en = "QR from screen or clipboard")
    /**
     * freeTest, haveAccount and later are plain labels with no tokens or brand input.
     */
    val freeTest = Copy(fa = "تست رایگان", en = "Free test")
    val haveAccount = Copy(fa = "ورود به حساب", en = "I have an account")
    val later = Copy(fa = "بعداً", en = "Later")
    /**
     * clipboardFound and clipboardAdd form a prompt and its action. Neither shows the link itself,
     * so nothing here needs a token.
     */
    val clipboardFound = Copy(fa = "یک لینک اشتراک در کلیپ‌بورد پیدا شد", en = "A subscription link is on your clipboard")
    val clipboardAdd = Copy(fa = "افزودن", en = "Add it")
    /**
     * Covers only the empty-clipboard case and tells the user to copy the link first.
     */
    val clipboardEmpty = Copy(
        fa = "کلیپ‌بورد خالی است؛ اول لینک را کپی کنید.",
        en = "Your clipboard is empty; copy the link first.",
    )

    // ── خطاهای کیوآر ────────────────────────────────────────────────────
    val qrNotFound = Copy(
        fa = "کد کیوآر معتبری پیدا نشد؛ دوباره امتحان کنید.",
        en = "No valid QR code was found; try again.",
    )
    /**
     * Kept apart from qrNotFound. Here a QR was read but holds something other than a subscription
     * link; the parenthesis gives a single server as the example.
     */
    val qrNotSubscription = Copy(
        fa = "این کیوآر لینک اشتراک نیست (مثلاً یک سرور تکی است)؛ فقط لینک اشتراک اضافه می‌شود.",
        en = "This QR isn't a subscription link (it may be a single server); only subscription links can be added.",
    )
    /**
     * The wording talks about the screen and the clipboard, not a camera. It offers three ways
     * forward: open the code on screen, screenshot it, or pick its image file (importGallery).
     */
    val cameraMissing = Copy(
        fa = "کیوآری روی صفحه یا در کلیپ‌بورد پیدا نشد؛ کد را روی صفحه باز کنید، از آن اسکرین‌شات بگیرید یا فایل تصویرش را انتخاب کنید.",
        en = "No QR on the screen or the clipboard; open the code on screen, take a screenshot of it, or choose its image file.",
    )

    // ── ورود به حساب ────────────────────────────────────────────────────
    val signInTitle = Copy(fa = "ورود به حساب", en = "Sign in")
    /**
     * Names the same two routes as withTelegram and withEmail below. Changing one method here
     * means changing those labels too.
     */
    val signInSentence = Copy(
        fa = "با حساب تلگرام یا ایمیلی که به حسابتان وصل است وارد شوید.",
        en = "Use your Telegram account or the email linked to your account.",
    )
    /**
     * signInFailedSession and signInFailedFresh share this title as alternative bodies.
     */
    val signInFailedTitle = Copy(
        fa = "اطلاعات حساب دریافت نشد",
        en = "We couldn't load your account",
    )
    /**
     * Only this body mentions an expired saved session. Whoever picks between it and
     * signInFailedFresh has to know whether a stored session existed.
     */
    val signInFailedSession = Copy(
        fa = "ورود قبلی شما منقضی شده یا سرور جواب نداد. دوباره امتحان کنید یا دوباره وارد حساب شوید.",
        en = "Your saved session expired or the server didn't answer. Try again, or sign in again.",
    )
    /**
     * Drops the expired-session clause and suggests signing in rather than signing in again.
     */
    val signInFailedFresh = Copy(
        fa = "سرور جواب نداد. دوباره امتحان کنید یا وارد حسابتان شوید.",
        en = "The server didn't answer. Try again, or sign in to your account.",
    )
    /**
     * The text points at local causes (Wi-Fi, cable) and says "PC", which fits the Windows
     * references elsewhere in this object.
     */
    val signInOffline = Copy(
        fa = "رایانه به اینترنت وصل نیست؛ وای‌فای یا کابل شبکه را بررسی کنید.",
        en = "Your PC is offline; check Wi-Fi or the network cable.",
    )

    // ── بارگذاری اشتراک‌ها ─────────────────────────────────────────────
    val loadFailedTitle = Copy(
        fa = "اشتراک‌های شما بارگیری نشد",
        en = "Your subscriptions didn't load",
    )
    /**
     * byBot split: the first variant sends the user to support in Telegram, the second to the
     * seller they bought from.
     */
    val loadFailedMessage = byBot(
        Copy(
            fa = "دوباره امتحان کنید؛ اگر درست نشد، از پشتیبانی در تلگرام کمک بگیرید.",
            en = "Try again; if it keeps failing, ask support in Telegram.",
        ),
        Copy(
            fa = "دوباره امتحان کنید؛ اگر درست نشد، از فروشنده‌ای که اشتراک را از او خریده‌اید کمک بگیرید.",
            en = "Try again; if it keeps failing, ask the seller you bought your subscription from.",
        ),
    )

    // ── ورود با تلگرام / ایمیل ──────────────────────────────────────────
    val withTelegram = Copy(fa = "با تلگرام", en = "With Telegram")
    /**
     * withTelegram and withEmail label the two sign-in routes named in signInSentence.
     */
    val withEmail = Copy(fa = "با ایمیل", en = "With email")
    /**
     * The field label says the email must already be linked to an account. It is not a sign-up
     * form.
     */
    val emailLabel = Copy(fa = "ایمیل متصل به حساب", en = "Email linked to your account")
    /**
     * Says the sign-in link must be opened on this same PC.
     */
    val emailHelper = Copy(
        fa = "لینک ورود را به ایمیلتان می‌فرستیم؛ آن را روی همین رایانه باز کنید.",
        en = "We'll email you a sign-in link; open it on this PC.",
    )
    /**
     * Not word-for-word: the Persian also asks the user to check again, while the English only
     * says the address looks wrong.
     */
    val emailInvalid = Copy(fa = "نشانی ایمیل درست نیست؛ دوباره بررسی کنید.", en = "That email doesn't look right.")
    /**
     * The action sends a link; there is no password step in this flow's text.
     */
    val emailSubmit = Copy(fa = "ارسال لینک ورود", en = "Send sign-in link")
    /**
     * A way out of email sign-in back to the subscription-link path.
     */
    val useLinkInstead = Copy(fa = "افزودن با لینک اشتراک", en = "Add with a subscription link instead")

    // ── ورود با لینک ────────────────────────────────────────────────────
    val importSentence = byBot(
        Copy(
            fa = "لینک اشتراکی را که از ربات یا فروشنده گرفته‌اید اینجا بگذارید.",
            en = "Paste the subscription link you got from the bot or your seller.",
        ),
        Copy(
            fa = "لینک اشتراکی را که از فروشنده گرفته‌اید اینجا بگذارید.",
            en = "Paste the subscription link you got from your seller.",
        ),
    )
    /**
     * The title has no bot reference. Only the sentence under it goes through byBot.
     */
    val addTitle = Copy(fa = "لینک اشتراکتان را بگذارید", en = "Put your subscription link here")
    /**
     * byBot split as in importSentence: the first variant credits the bot or a seller, the second
     * only a seller.
     */
    val addSentence = byBot(
        Copy(
            fa = "همان لینکی که ربات یا فروشنده برایتان فرستاده.",
            en = "The link the bot or your seller sent you.",
        ),
        Copy(
            fa = "همان لینکی که فروشنده برایتان فرستاده.",
            en = "The link your seller sent you.",
        ),
    )
    /**
     * pasteLink and orType offer the paste action and manual typing as two ways to fill the same
     * field.
     */
    val pasteLink = Copy(fa = "چسباندن لینک", en = "Paste link")
    val orType = Copy(fa = "یا لینک را اینجا بنویسید:", en = "Or type it here:")

    // ── «لینک من کجاست» ─────────────────────────────────────────────────
    val whereIsLink = Copy(fa = "لینک من کجاست؟", en = "Where's my link?")
    /**
     * Only this step has a token. {bot} must be replaced with the bot's name for display in both
     * languages.
     */
    val whereStep1 = Copy(fa = "ربات {bot} را در تلگرام باز کنید.", en = "Open {bot} in Telegram.")
    /**
     * Assumes the bot has a menu listing the user's subscriptions.
     */
    val whereStep2 = Copy(fa = "اشتراکتان را از منوی ربات انتخاب کنید.", en = "Choose your subscription in the bot's menu.")
    /**
     * Ends the guide by sending the user back to this screen to paste.
     */
    val whereStep3 = Copy(fa = "لینک اشتراک را کپی کنید و به همین‌جا برگردید.", en = "Copy the subscription link and come back here.")
    /**
     * Action for the step that opens the bot; it has no token.
     */
    val openBot = Copy(fa = "باز کردن ربات", en = "Open the bot")

    /** «مرحلهٔ n از total» */
    val stepOf = Copy(fa = "مرحلهٔ {n} از {total}", en = "Step {n} of {total}")

    // ── باکس لینک ───────────────────────────────────────────────────────
    val yourLink = Copy(fa = "لینک شما", en = "Your link")
    /**
     * shown and hidden are state words for the link box. The English says Expanded and Collapsed,
     * while the Persian says open and closed.
     */
    val shown = Copy(fa = "باز", en = "Expanded")
    val hidden = Copy(fa = "بسته", en = "Collapsed")
    /**
     * Lets the user replace a link already placed in the box.
     */
    val changeLink = Copy(fa = "تغییر لینک", en = "Change link")

    // ── افزودن و اتصال ──────────────────────────────────────────────────
    val addAndConnect = Copy(fa = "افزودن و اتصال", en = "Add and connect")
    /**
     * Field label, distinct from addTitle, which is a heading.
     */
    val importLinkLabel = Copy(fa = "لینک اشتراک", en = "Subscription link")

    // ── کیوآر از فایل تصویر ─────────────────────────────────────────────
    val importGallery = Copy(fa = "کیوآر از فایل تصویر", en = "QR from an image file")

    // ── افزودن اشتراک ────────────────────────────────────────────────────
    val importFromBot = byBot(
        Copy(
            fa = "لینک از ربات رسید و آمادهٔ افزودن است.",
            en = "The link from the bot is ready to add.",
        ),
        Copy(
            fa = "لینک رسید و آمادهٔ افزودن است.",
            en = "The link is ready to add.",
        ),
    )
    /**
     * importFromQr and importFromClipboard, along with importFromBot above, say where the pending
     * link came from. None carries a token.
     */
    val importFromQr = Copy(fa = "لینک از کد کیوآر خوانده شد.", en = "Link read from the QR code.")
    val importFromClipboard = Copy(fa = "لینک از کلیپ‌بورد برداشته شد.", en = "Link pasted from your clipboard.")
    /**
     * Built with brand templates at initialisation, so the rejected-link message names whichever
     * brand is active in this build.
     */
    val importInvalid = Copy(
        fa = "این لینک اشتراک $brandFa نیست؛ لینک را دوباره کپی کنید.",
        en = "This isn't a $brandEn link; copy it again.",
    )
    /**
     * The Persian says the link is being checked; the English says the subscription is being read.
     */
    val importPreviewing = Copy(fa = "در حال بررسی لینک…", en = "Reading the subscription…")
    val importPreviewTitle = Copy(fa = "پیش‌نمایش اشتراک", en = "Subscription preview")
    /**
     * importPreviewServers and importPreviewValidity are row labels in the preview card.
     */
    val importPreviewServers = Copy(fa = "سرورها", en = "Servers")
    val importPreviewValidity = Copy(fa = "اعتبار", en = "Valid for")
    /**
     * For a subscription with no end date, in place of a validity value.
     */
    val importPreviewUnlimited = Copy(fa = "بدون تاریخ پایان", en = "No end date")
    /**
     * For a subscription whose validity has already passed.
     */
    val importPreviewExpired = Copy(fa = "تمام شده", en = "Ended")
    /**
     * Fallback shown when the subscription has no name.
     */
    val importPreviewUnknownName = Copy(fa = "بدون نام", en = "Unnamed")
    /**
     * States that a failed preview does not block adding the subscription.
     */
    val importPreviewUnavailable = Copy(
        fa = "پیش‌نمایش آماده نشد؛ ولی می‌توانید اشتراک را اضافه کنید.",
        en = "Preview unavailable; you can still add it.",
    )
    /**
     * Warns but does not forbid: the text says adding again creates a duplicate.
     */
    val importDuplicate = Copy(
        fa = "این اشتراک را قبلاً اضافه کرده‌اید؛ اگر دوباره اضافه‌اش کنید، تکراری می‌شود.",
        en = "You've already added this subscription; adding it again makes a duplicate.",
    )
    /**
     * importNickname is the field label and importAddNickname the action that reveals it. Both
     * mark the nickname as optional.
     */
    val importNickname = Copy(fa = "نام دلخواه (اختیاری)", en = "Nickname (optional)")
    val importAddNickname = Copy(fa = "افزودن نام دلخواه", en = "Add a nickname")
    /**
     * importAdd, importAdding and importAdded are the before, during and after labels of the add
     * action.
     */
    val importAdd = Copy(fa = "افزودن اشتراک", en = "Add subscription")
    val importAdding = Copy(fa = "در حال افزودن…", en = "Adding…")
    val importAdded = Copy(fa = "اشتراک اضافه شد", en = "Subscription added")
    /**
     * Reachability failure. The advice is to switch network or VPN, not to retry the same way.
     */
    val importPanelUnreachable = Copy(
        fa = "سرور اشتراک با اینترنت شما در دسترس نیست و شاید فیلتر شده باشد. با اینترنت یا VPN دیگری دوباره امتحان کنید.",
        en = "The panel isn't reachable from your network and may be filtered. Connect another way, then try again.",
    )
    /**
     * Timeout failure. Unlike the message above, the advice is simply to retry.
     */
    val importTimeout = Copy(
        fa = "سرور اشتراک دیر جواب داد؛ دوباره امتحان کنید.",
        en = "The panel took too long to answer; try again.",
    )
    /**
     * Sends the user to the PC clock, because TLS certificate validity is checked against the
     * local date and time.
     */
    val importSecureFailed = Copy(
        fa = "اتصال امن با سرور اشتراک برقرار نشد؛ تاریخ و ساعت رایانه را بررسی کنید و دوباره امتحان کنید.",
        en = "A secure connection to the panel failed; check your PC's date and time, then try again.",
    )
    /**
     * byBot split: the first variant asks for a fresh link from the bot, the second from the
     * seller.
     */
    val importRefused = byBot(
        Copy(
            fa = "سرور این لینک را نپذیرفت؛ لینک جدیدی از ربات بگیرید.",
            en = "The panel refused this link; get a fresh one from the bot.",
        ),
        Copy(
            fa = "سرور این لینک را نپذیرفت؛ لینک جدیدی از فروشنده بگیرید.",
            en = "The panel refused this link; ask your seller for a fresh one.",
        ),
    )
    /**
     * The panel answered, but none of the servers it returned is usable.
     */
    val importNoServers = Copy(
        fa = "در این اشتراک سرور قابل‌استفاده‌ای پیدا نشد.",
        en = "No usable servers were found in this subscription.",
    )
    /**
     * Brand templates: names the official server of the active brand as the only accepted source.
     */
    val importUntrusted = Copy(
        fa = "این اشتراک از سرور رسمی $brandFa نیامده و پذیرفته نشد.",
        en = "This subscription doesn't come from the official $brandEn server, so it wasn't accepted.",
    )
    /**
     * Generic failure with no cause named, for cases the specific messages above do not cover.
     */
    val importFailed = Copy(
        fa = "اشتراک اضافه نشد؛ دوباره امتحان کنید.",
        en = "Adding the subscription didn't work; try again.",
    )

    // ── primer اتصال اول ────────────────────────────────────────────────
    val primerTitle = Copy(fa = "پیش از اولین اتصال", en = "Before your first connection")
    /**
     * Lead-in to the three primer points that follow (tunnel, use, control).
     */
    val primerSentence = Copy(
        fa = "این چند نکته را دربارهٔ اتصال امن بدانید:",
        en = "A few things to know about the secure connection:",
    )
    /**
     * Brand templates again. Says the VPN is local to this PC and carries the PC's traffic along
     * the chosen route.
     */
    val primerTunnel = Copy(
        fa = "$brandFa روی همین رایانه یک VPN محلی می‌سازد و ترافیک رایانه از مسیری که انتخاب کرده‌اید عبور می‌کند.",
        en = "$brandEn creates a local VPN on this PC, and the PC's traffic goes through the route you chose.",
    )
    /**
     * Limits what the access is used for. Any new use of traffic data would contradict this text.
     */
    val primerUse = Copy(
        fa = "این دسترسی فقط برای اتصال VPN استفاده می‌شود؛ نه برای تبلیغات، نه فروش اطلاعات و نه پروفایل‌سازی از ترافیک شما.",
        en = "This access is used only to provide the VPN connection: never for ads, selling data or profiling your traffic.",
    )
    /**
     * Points to the app itself and the icon next to the Windows clock as two places to disconnect.
     */
    val primerControl = Copy(
        fa = "هر وقت بخواهید، می‌توانید از داخل برنامه یا از نماد آن کنار ساعت ویندوز اتصال را قطع کنید.",
        en = "Disconnect any time from the app or from its icon next to the Windows clock.",
    )
    /**
     * {service} takes the subscription's display name in both languages.
     */
    val primerService = Copy(fa = "اشتراک: {service}", en = "Service: {service}")
    /**
     * primerContinue leads on to connecting; primerNotNow backs out without connecting.
     */
    val primerContinue = Copy(fa = "ادامه و اتصال", en = "Continue and connect")
    val primerNotNow = Copy(fa = "فعلاً نه", en = "Not now")

    // ── «اعلان‌ها خاموش است» ────────────────────────────────────────────
    val primerNotificationsTitle = Copy(fa = "اعلان‌ها خاموش است", en = "Notifications are off")
    /**
     * Tells the user that drops and automatic recovery are reported through Windows notifications.
     */
    val primerNotifications = Copy(
        fa = "روشنشان کنید تا قطع و وصل شدن اتصال و بازیابی خودکار آن را در اعلان‌های ویندوز ببینید.",
        en = "Turn them on to see connection drops and automatic recovery in Windows notifications.",
    )
    /**
     * The action opens Windows settings, not an in-app page.
     */
    val primerOpenSettings = Copy(fa = "باز کردن تنظیمات ویندوز", en = "Open Windows settings")

    // ── بروزرسانی اختیاری ───────────────────────────────────────────────
    val updateNewVersion = Copy(fa = "نسخهٔ جدید آماده است", en = "A new version is ready")
    /**
     * Describes the same two-step flow as updateDownload followed by updateInstall, and says
     * settings and subscriptions are kept.
     */
    val updateSentence = Copy(
        fa = "دو کلیک کافی است: دریافت، بعد نصب. تنظیمات و اشتراک‌های شما سر جایشان می‌مانند.",
        en = "Two clicks: download, then install. Your settings and subscriptions stay as they are.",
    )
    /**
     * {version} is the new version string.
     */
    val updateVersion = Copy(fa = "نسخهٔ {version}", en = "Version {version}")
    /**
     * The English is only the bare {size} token, while the Persian adds a size label before it.
     */
    val updateSize = Copy(fa = "حجم {size}", en = "{size}")
    val updateWhatsNew = Copy(fa = "تغییرات این نسخه", en = "What's new")
    /**
     * A generic release-notes line with no tokens.
     */
    val updateDefaultNotes = Copy(fa = "اتصال سریع‌تر و پایدارتر شده است.", en = "Faster, steadier connections.")
    /**
     * upToDate and upToDateSentence together form the no-update state.
     */
    val upToDate = Copy(fa = "آخرین نسخه را دارید.", en = "You have the latest version.")
    val upToDateSentence = Copy(
        fa = "هر وقت نسخهٔ جدیدی بیاید، همین‌جا خبرتان می‌کنیم.",
        en = "We'll let you know here when a new one is out.",
    )
    /**
     * updateDownload, updateDownloading and updateInstall follow the download-then-install order
     * promised in updateSentence.
     */
    val updateDownload = Copy(fa = "دریافت به‌روزرسانی", en = "Download the update")
    val updateDownloading = Copy(fa = "در حال دریافت…", en = "Downloading…")
    /**
     * The text contains no percent sign. Whatever fills {percent} supplies the figure exactly as
     * it should appear.
     */
    val updateProgress = Copy(fa = "{percent} دریافت شد", en = "{percent} downloaded")
    val updateInstall = Copy(fa = "نصب به‌روزرسانی", en = "Install the update")
    /**
     * Says the file was checked after download, so this should appear only once that check has
     * passed.
     */
    val updateReadyToInstall = Copy(
        fa = "دریافت کامل شد و فایل سالم است؛ آمادهٔ نصب است.",
        en = "Downloaded and checked; ready to install.",
    )
    /**
     * updateFailed pairs with updateRetry for the retry action.
     */
    val updateFailed = Copy(
        fa = "دریافت کامل نشد؛ دوباره امتحان کنید.",
        en = "The download didn't finish; try again.",
    )
    val updateRetry = Copy(fa = "دریافت دوباره", en = "Download again")
    /**
     * updateConnectFirst and updateConnect suggest connecting to the VPN before downloading, to
     * make the download steadier.
     */
    val updateConnectFirst = Copy(
        fa = "اگر اول به VPN وصل شوید، دریافت بهتر انجام می‌شود.",
        en = "Connecting first makes the download steadier.",
    )
    val updateConnect = Copy(fa = "اول وصل شوید", en = "Connect first")

    // ── اجبار به‌روزرسانی (قفل هارد) ────────────────────────────────────
    val updateRequiredTitle = Copy(fa = "به‌روزرسانی لازم است", en = "Update required")
    /**
     * {count} is how many releases the installed version is behind the latest.
     */
    val updateLockSentence = Copy(
        fa = "نسخهٔ شما {count} نسخه از آخرین نسخه عقب‌تر است. برای ادامه، برنامه را به‌روز کنید.",
        en = "Your version is {count} releases behind the latest. Update the app to continue.",
    )
    /**
     * Same lock message with no {count} token, so it needs no value filled.
     */
    val updateLockSentenceUnknown = Copy(
        fa = "این نسخه دیگر پشتیبانی نمی‌شود. برای ادامه، برنامه را به‌روز کنید.",
        en = "This version is no longer supported. Update the app to continue.",
    )
    /**
     * Two version lines: the installed version here, the latest in updateLatestVersion.
     */
    val updateYourVersion = Copy(fa = "نسخهٔ شما: {version}", en = "Your version: {version}")
    val updateLatestVersion = Copy(fa = "آخرین نسخه: {version}", en = "Latest version: {version}")
    /**
     * Heading for the changes list of the update.
     */
    val updateWhatYouGet = Copy(fa = "با این به‌روزرسانی چه می‌گیرید", en = "What you get with this update")
    /**
     * {count} is the number of earlier versions summarised after the listed ones.
     */
    val updateEarlierVersions = Copy(fa = "و {count} نسخهٔ قدیمی‌تر", en = "and {count} earlier versions")
    /**
     * Connects and downloads in one action. Its hint says the download goes through the user's
     * last route.
     */
    val updateConnectAndDownload = Copy(fa = "اتصال و دریافت", en = "Connect and download")
    val updateConnectAndDownloadHint = Copy(
        fa = "برنامه با آخرین مسیر شما وصل می‌شود و به‌روزرسانی را از همان مسیر دریافت می‌کند.",
        en = "The app connects with your last route and downloads the update through it.",
    )
    /**
     * The link that opens the confirmation dialog defined by the updateSkip* texts below.
     */
    val updateSkipLink = Copy(fa = "ادامه بدون به‌روزرسانی", en = "Continue without updating")

    // ── تأیید ادامه بدون به‌روزرسانی ────────────────────────────────────
    val updateSkipTitle = Copy(fa = "بدون به‌روزرسانی ادامه می‌دهید؟", en = "Continue without updating?")
    /**
     * Warns that configs and the connection may not work on the outdated version.
     */
    val updateSkipBody = Copy(
        fa = "این نسخه قدیمی است و ممکن است کانفیگ‌ها و اتصال شما با آن کار نکنند.",
        en = "This version is out of date, and your configs and connection may not work with it.",
    )
    /**
     * A first-person statement of accepted responsibility for the user to agree to.
     */
    val updateSkipAccept = Copy(
        fa = "بدون به‌روزرسانی ممکن است کانفیگ‌ها کار نکنند. مسئولیت آن را می‌پذیرم.",
        en = "My configs may not work without the update. I accept responsibility for that.",
    )
    /**
     * updateSkipConfirm proceeds without updating; updateSkipCancel returns to the update.
     */
    val updateSkipConfirm = Copy(fa = "می‌پذیرم، ادامه بده", en = "I accept, continue")
    /**
     * Returns to the update screen rather than closing the dialog outright.
     */
    val updateSkipCancel = Copy(fa = "برگشت به به‌روزرسانی", en = "Back to the update")
    /** «تا n روز، یا تا انتشار نسخهٔ بعدی، دوباره پرسیده نمی‌شود.» */
    val updateSkipNote = Copy(
        fa = "تا {days} روز، یا تا انتشار نسخهٔ بعدی، دوباره پرسیده نمی‌شود.",
        en = "You won't be asked again for {days} days, or until the next version is released.",
    )

    // ── pill بروزرسانی ──────────────────────────────────────────────────
    val updatePillLabel = Copy(fa = "به‌روزرسانی به نسخهٔ {version}", en = "Update to {version}")
    /**
     * {count} here, and in updatePillSkipped, is the number of versions behind.
     */
    val updatePillBehind = Copy(fa = "{count} نسخه عقب هستید", en = "{count} versions behind")
    /**
     * The pill text for a skipped update joins the required label and the count with a middle dot.
     */
    val updatePillSkipped = Copy(
        fa = "به‌روزرسانی لازم است · {count} نسخه عقب هستید",
        en = "Update required · {count} versions behind",
    )

    // اگر brand وب‌سایت دارد، دریافت از وب‌سایت؛ وگرنه با مرورگر.
    val updateFromWebsite = if (AppBrand.current.websiteUrl != null)
        /**
         * Copy is given positionally here, Persian first and English second. These two arguments
         * bind by Copy's declared parameter order, not by name. AppBrand.current.websiteUrl is
         * read once, when the object initialises.
         */
        Copy("دریافت از وب‌سایت", "Download from the website")
    else
        Copy("دریافت با مرورگر", "Download in the browser")
    /**
     * Makes the same websiteUrl check as updateFromWebsite, separately, so the label and the hint
     * pick the website or browser wording together.
     */
    val updateWebsiteHint = if (AppBrand.current.websiteUrl != null)
        /**
         * Positional arguments again: Persian first, English second.
         */
        Copy(
            "اگر دریافت داخل برنامه کامل نشد، فایل نصب را از وب‌سایت بگیرید.",
            "If the in-app download won't finish, get the installer from the website.",
        )
    else
        Copy(
            "اگر دریافت داخل برنامه کامل نشد، فایل نصب را با مرورگر بگیرید.",
            "If the in-app download won't finish, get the installer in your browser.",
        )

    // ── قفل root ─────────────────────────────────────────────────────────
    val rootTitle = Copy(
        fa = "امنیت این رایانه دست‌کاری شده است",
        en = "This PC's security has been altered",
    )
    /**
     * Brand templates: the brand name is fixed at initialisation, like the other $brandFa and
     * $brandEn uses.
     */
    val rootSentence = Copy(
        fa = "برای حفظ امنیت اتصال شما، $brandFa روی رایانه‌ای که امنیتش دست‌کاری شده اجرا نمی‌شود.",
        en = "To keep your connection safe, $brandEn doesn't run on a PC whose security has been altered.",
    )
    /**
     * The only action offered on the altered-security lock screen.
     */
    val rootExit = Copy(fa = "خروج", en = "Exit")
}
