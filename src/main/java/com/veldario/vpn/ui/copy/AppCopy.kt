/*
 * Holds the Persian and English label pairs shared across screens, each a Copy created once when
 * the object is first accessed. Most entries are fixed strings. appName, preparing and about embed
 * brandFa or brandEn through templates. renewInTelegram is picked by byBot and telegramMissing by
 * AppBrand.current.veldarioAccount, both during that same one-time initialization. Because of
 * this, each choice is made once per process and is not re-read afterwards.
 */
package com.veldario.vpn.ui.copy

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.brand.brandEn
import com.veldario.vpn.brand.brandFa
import com.veldario.vpn.brand.byBot

/**
 * Shared UI labels in Persian and English, resolved through [Copy].
 */
object AppCopy {

    val appName = Copy(fa = brandFa, en = brandEn)

    /**
     * These tab labels repeat QuickAccessCopy.connect's strings for Connect but are separate
     * instances, so editing one does not change the other.
     */
    val tabConnect = Copy(fa = "اتصال", en = "Connect")
    val tabLocations = Copy(fa = "مکان‌ها", en = "Locations")
    val tabAccount = Copy(fa = "حساب", en = "Account")

    val back = Copy(fa = "بازگشت", en = "Back")
    /**
     * close and dismiss share the Persian word but differ in English, so merging them would change
     * the English text.
     */
    val close = Copy(fa = "بستن", en = "Close")
    val cancel = Copy(fa = "انصراف", en = "Cancel")
    val retry = Copy(
        fa = "تلاش دوباره",
        en = "Try again",
    )
    val done = Copy(fa = "تأیید", en = "Done")
    val save = Copy(fa = "ذخیره", en = "Save")
    val copy = Copy(fa = "کپی", en = "Copy")
    val copied = Copy(fa = "کپی شد", en = "Copied")
    val share = Copy(fa = "اشتراک‌گذاری", en = "Share")
    val paste = Copy(fa = "چسباندن", en = "Paste")
    val dismiss = Copy(fa = "بستن", en = "Dismiss")
    val later = Copy(fa = "بعداً", en = "Later")
    /**
     * Named with a suffix because continue is a hard Kotlin keyword and would need backticks as a
     * property name.
     */
    val continueLabel = Copy(fa = "ادامه", en = "Continue")

    /**
     * The template is filled in once at initialization, from whatever brandFa and brandEn hold at
     * that moment.
     */
    val preparing = Copy(
        fa = "در حال آماده‌سازی $brandFa",
        en = "Preparing $brandEn",
    )
    val loadingAccount = Copy(
        fa = "در حال آماده‌سازی حساب شما…",
        en = "Getting your account ready",
    )

    val settings = Copy(fa = "تنظیمات", en = "Settings")
    val help = Copy(
        fa = "راهنما و پشتیبانی",
        en = "Help & support",
    )
    val about = Copy(
        fa = "درباره\u0654 $brandFa",
        en = "About $brandEn",
    )
    val renew = Copy(fa = "تمدید اشتراک", en = "Renew subscription")
    val connectionReport = Copy(fa = "گزارش اتصال", en = "Connection report")
    val addSubscription = Copy(fa = "افزودن اشتراک", en = "Add subscription")

    val notifications = Copy(fa = "اعلان‌ها", en = "Notifications")
    val language = Copy(fa = "زبان", en = "Language")

    val reportBug = Copy(
        fa = "گزارش مشکل",
        en = "Report a problem",
    )

    val support = Copy(
        fa = "پیام به پشتیبانی",
        en = "Message support",
    )
    val invite = Copy(
        fa = "دعوت از دوستان",
        en = "Invite friends",
    )
    val wallet = Copy(
        fa = "کیف پول و پرداخت‌ها",
        en = "Wallet & payments",
    )

    /**
     * Native names, not translated: each language is shown in its own
     * script whichever language the UI is in.
     */
    val languagePersian = Copy(fa = "فارسی", en = "فارسی")
    val languageEnglish = Copy(fa = "English", en = "English")
    /**
     * Same English as signOutConfirm but different Persian, so the two entries cannot be merged.
     */
    val signOut = Copy(fa = "خروج از حساب", en = "Sign out")

    val signOutConfirmTitle = Copy(
        fa = "از حساب خارج می‌شوید؟",
        en = "Sign out of your account?",
    )
    /**
     * The text describes what sign-out does, so it has to be updated if the sign-out behavior
     * changes.
     */
    val signOutConfirmMessage = Copy(
        fa = "VPN قطع می‌شود و لینک‌های اشتراکی که روی این رایانه اضافه کرده‌اید پاک می‌شوند. " +
            "برای ورود دوباره، لینک اشتراک یا حساب تلگرام لازم است.",
        en = "You'll be disconnected, and the subscription links you added on this PC will be removed. " +
            "To sign back in, you'll need your subscription link or Telegram.",
    )

    val signOutConfirm = Copy(fa = "خروج", en = "Sign out")

    /** Chosen by [byBot] between the Telegram wording and a plain one. */
    val renewInTelegram: Copy = byBot(
        withBot = Copy(fa = "تمدید در تلگرام", en = "Renew in Telegram"),
        withoutBot = Copy(fa = "تمدید", en = "Renew"),
    )

    /**
     * Mentions Telegram in both languages without going through byBot, unlike renewInTelegram.
     */
    val renewHandoff = Copy(
        fa = "پرداخت را در تلگرام انجام دهید و برگردید؛ اشتراک خودکار به‌روز می‌شود.",
        en = "Pay in Telegram; come back and your subscription updates itself.",
    )

    val renewOnWebsite = Copy(
        fa = "تمدید در وب‌سایت",
        en = "Renew on the website",
    )

    /**
     * Veldario accounts fall back to the renewal page on the website; other
     * brands fall back to the bot's link in the browser.
     */
    val telegramMissing: Copy =
        if (AppBrand.current.veldarioAccount) {
            // Branch used when the current brand has veldarioAccount set; the choice is fixed at
            // initialization.
            Copy(
                fa = "تلگرام دسکتاپ باز نشد؛ صفحه\u0654 تمدید را در وب‌سایت باز کردیم.",
                en = "Telegram Desktop didn't open, so we opened the renewal page on the website.",
            )
        } else {
            // Branch for every other brand, mentioning the bot's link instead of the website.
            Copy(
                fa = "تلگرام دسکتاپ باز نشد؛ لینک ربات را در مرورگر باز کردیم.",
                en = "Telegram Desktop didn't open, so we opened the bot's link in your browser.",
            )
        }

    val networkOffline = Copy(
        fa = "رایانه به اینترنت وصل نیست",
        en = "Your PC is offline",
    )

    /**
     * A generic fallback wording that names no specific cause.
     */
    val somethingWentWrong = Copy(
        fa = "مشکلی پیش آمد",
        en = "Something went wrong",
    )

}
