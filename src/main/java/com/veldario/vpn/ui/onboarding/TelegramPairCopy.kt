/*
 * Holds the bilingual strings for the Telegram pairing flow, each a Copy built from a Farsi text
 * first and an English text second. Most entries are fixed; a few carry {time}, {bot} or {name}
 * placeholders that are not filled here. The brand names are put into the texts once, when the
 * object is first initialized: brandFa goes into the Farsi side and brandEn into the English side.
 * Two functions, signingInAs and signedInAs, share one helper that either fills a name-bearing
 * template or returns null so the caller falls back to a generic line.
 */
package com.veldario.vpn.ui.onboarding

import com.veldario.vpn.brand.brandEn
import com.veldario.vpn.brand.brandFa
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat

/**
 * Farsi and English copy of the "Sign in with Telegram" pairing screen.
 */
object TelegramPairCopy {

    /**
     * Sums up the whole flow in one line: get a code, approve it in the bot, and the app signs in
     * without further input.
     */
    val sentence = Copy(
        "یک کد ورود می‌گیرید، آن را در ربات $brandFa تأیید می‌کنید و برنامه خودش وارد حسابتان می‌شود.",
        "You get a sign-in code, approve it in the $brandEn bot, and the app signs you in by itself.",
    )
    val start = Copy("ورود با تلگرام", "Sign in with Telegram")

    // ── The pairing screen ───────────────────────────────────────────────
    val codeLabel = Copy("کد ورود", "Sign-in code")
    /**
     * {time} stays a placeholder here; the Farsi wording puts the time first, while the English
     * puts it last.
     */
    val validFor = Copy("{time} تا پایان اعتبار کد", "Code valid for {time}")
    val checking = Copy("در حال بررسی اعتبار کد…", "Checking the code…")
    /**
     * Long texts are joined with + across source lines, and each piece ends in a space so words do
     * not run together at the joins.
     */
    val waiting = Copy(
        "در انتظار تأیید در تلگرام — در ربات روی دکمهٔ «شروع» (اگر دیدید) " +
            "و بعد «✅ خودم هستم، تأیید کن» کلیک کنید و به همین برنامه برگردید. " +
            "کد این صفحه باید با کد پیام ربات یکی باشد.",
        "Waiting for approval in Telegram — in the bot, click Start (if you " +
            "see it), then the ✅ approve button, and come back to this app. " +
            "The code on this screen must match the code in the bot's message.",
    )
    val openTelegram = Copy("باز کردن تلگرام", "Open Telegram")
    val connectWithVeldario = Copy(
        "وصل شدن با $brandFa", "Connect with $brandEn",
    )
    /**
     * Quotes the openTelegram label inside its text, so changing that label means changing this
     * hint too.
     */
    val telegramHint = Copy(
        "تلگرام وصل نمی‌شود؟ اول فیلترشکن یا پروکسی تلگرام را روشن کنید و " +
            "دوباره روی «باز کردن تلگرام» کلیک کنید.",
        "Telegram won't connect? Turn on a VPN or a Telegram proxy first, " +
            "then click “Open Telegram” again.",
    )
    val otherDevice = Copy("تلگرام روی دستگاه دیگری است؟", "Telegram on another device?")
    val otherDeviceQr = Copy(
        "این کیوآر را با دوربین همان دستگاه اسکن کنید تا ربات روی همین کد باز شود.",
        "Scan this QR code with that device's camera to open the bot on this code.",
    )
    /**
     * {bot} stays a placeholder here, in both languages.
     */
    val otherDeviceCommand = Copy(
        "یا این پیام را برای ربات {bot} بفرستید:",
        "Or send this message to {bot}:",
    )
    val qrDescription = Copy("کیوآر ورود با تلگرام", "Telegram sign-in QR code")
    val copy = Copy("کپی", "Copy")
    val copied = Copy("کپی شد", "Copied")
    val newCode = Copy("گرفتن کد تازه", "Get a new code")
    val cancel = Copy("انصراف", "Cancel")

    val signingIn = Copy("در حال ورود…", "Signing in…")

    // ── Terminal / failure panels ────────────────────────────────────────
    val rejectedTitle = Copy("ورود رد شد", "Sign-in rejected")
    /**
     * Failure panels come in title and body pairs: rejectedTitle with rejected, closedTitle with
     * closed, expiredTitle with expired, blockedTitle with blocked, and unavailableTitle with
     * unavailable.
     */
    val rejected = Copy(
        "این درخواست در تلگرام رد شد. اگر اشتباهی رد کردید، دوباره امتحان کنید.",
        "This request was rejected in Telegram. If that was a mistake, try again.",
    )
    val closedTitle = Copy("کد باطل شد", "Code no longer valid")
    val closed = Copy(
        "این کد دیگر معتبر نیست؛ یک کد تازه بگیرید.",
        "This code is no longer valid; get a new one.",
    )
    val expiredTitle = Copy("مهلت کد تمام شد", "The code ran out")
    val expired = Copy(
        "مهلت این کد تمام شد؛ یک کد تازه بگیرید.",
        "This code ran out; get a new one.",
    )
    val blockedTitle = Copy("حساب مسدود است", "Account blocked")
    val blocked = Copy(
        "این حساب مسدود است؛ به پشتیبانی پیام دهید.",
        "This account is blocked; message support.",
    )
    val unavailableTitle = Copy("هنوز فعال نشده", "Not available yet")
    val unavailable = Copy(
        "ورود با تلگرام هنوز فعال نشده. فعلاً لینک اشتراکتان را از ربات بگیرید و در برنامه اضافه کنید.",
        "Telegram sign-in isn't available yet. For now, get your subscription " +
            "link from the bot and add it in the app.",
    )
    /**
     * Action labels for the failure panels; addLink fits the unavailable case, which tells the
     * user to add a subscription link by hand.
     */
    val addLink = Copy("افزودن لینک", "Add link")
    val tryAgain = Copy("دوباره امتحان کنید", "Try again")
    val rateLimited = Copy(
        "درخواست‌ها زیاد شد؛ چند دقیقه دیگر دوباره امتحان کنید.",
        "Too many requests; try again in a few minutes.",
    )
    /**
     * networkWaiting says the app keeps retrying by itself, while networkFailed asks the user to
     * check the connection and retry.
     */
    val networkWaiting = Copy(
        "به سرور $brandFa نمی‌رسیم؛ خودمان دوباره تلاش می‌کنیم.",
        "We can't reach the $brandEn server; we'll keep trying.",
    )
    val networkFailed = Copy(
        "به سرور $brandFa نرسیدیم؛ اینترنت را بررسی کنید و دوباره امتحان کنید.",
        "We couldn't reach the $brandEn server; check your connection and try again.",
    )
    val failed = Copy(
        "ورود با تلگرام انجام نشد؛ دوباره امتحان کنید.",
        "Telegram sign-in didn't work; try again.",
    )
    /**
     * Quotes the otherDevice label text, so the two must stay worded alike.
     */
    val telegramMissing = Copy(
        "تلگرام دسکتاپ روی این رایانه باز نشد؛ از «تلگرام روی دستگاه دیگری است؟» استفاده کنید.",
        "Telegram Desktop didn't open on this PC; use “Telegram on another device?”.",
    )

    // ── Signed-in account ────────────────────────────────────────────────
    /**
     * "Signed in with the Telegram account {name}". [name] is "@username"
     * when the account has one, else the first name. Renders just "Signed
     * in with Telegram" when both are null. The name is wrapped in BiDi
     * isolates so it cannot reorder the surrounding Farsi paragraph.
     */
    private const val FSI = '\u2068'
    /**
     * PDI closes the isolate that FSI opens (the Unicode First Strong Isolate and Pop Directional
     * Isolate marks), so the two are only used together, around firstName.
     */
    private const val PDI = '\u2069'

    /**
     * Gives signingInAsAccount with the name filled in, or the plain signingIn text when neither
     * username nor firstName is known.
     */
    fun signingInAs(username: String?, firstName: String?): Copy =
        named(signingInAsAccount, username, firstName) ?: signingIn

    /**
     * Same choice as signingInAs, but between signedInAsAccount and signedIn.
     */
    fun signedInAs(username: String?, firstName: String?): Copy =
        named(signedInAsAccount, username, firstName) ?: signedIn

    private fun named(template: Copy, username: String?, firstName: String?): Copy? = when {
        username != null -> template.with("name" to HxFormat.ltr("@$username"))
        firstName != null -> template.with("name" to "$FSI$firstName$PDI")
        else -> null
    }

    /**
     * Generic line that signedInAs returns when no name is known.
     */
    val signedIn = Copy("با حساب تلگرام وارد شدید", "Signed in with Telegram")
    val signingInAsAccount = Copy(
        "در حال ورود با حساب تلگرام {name}…",
        "Signing in with the Telegram account {name}…",
    )
    val signedInAsAccount = Copy(
        "با حساب تلگرام {name} وارد شدید",
        "Signed in with the Telegram account {name}",
    )

    // ── "Not me" — undo for an accidental/wrong-account login ────────────
    val notMe = Copy("من نیستم", "Not me")
    val notMeTitle = Copy("این ورود کار شما نبود؟", "Wasn't this you?")
    /**
     * States that only the sign-in that just happened is revoked, while links the user added stay;
     * notMeDone repeats that promise after the action.
     */
    val notMeMessage = Copy(
        "این رایانه از حسابی که همین حالا وارد شد خارج می‌شود و آن ورود باطل می‌شود. " +
            "لینک‌هایی که خودتان اضافه کرده‌اید می‌مانند.",
        "This PC leaves the account that just signed in, and that sign-in is " +
            "revoked. The links you added yourself stay.",
    )
    val notMeConfirm = Copy("خروج از این حساب", "Leave this account")
    val notMeDone = Copy(
        "از آن حساب خارج شدید؛ لینک‌هایی که خودتان اضافه کرده‌اید ماندند.",
        "You left that account; the links you added yourself stay.",
    )
    /**
     * Covers a sign-in that succeeded while the account data is still missing; the text says the
     * app will keep retrying.
     */
    val accountStillLoading = Copy(
        "وارد شدید، ولی اطلاعات حساب هنوز نرسید؛ دوباره تلاش می‌کنیم.",
        "You're signed in, but your account hasn't loaded yet; we'll keep trying.",
    )

    /**
     * Title and body pair telling the user to come back to the app to finish the sign-in after
     * approving it.
     */
    val approvedTitle = Copy("ورود تأیید شد؛ برای ادامه کلیک کنید", "Sign-in approved; click to continue")
    val approvedBody =
        Copy("به $brandFa برگردید تا ورود کامل شود.", "Return to $brandEn to finish signing in.")
}
