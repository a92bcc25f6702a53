/*
 * Holds each connect-screen banner string as a Copy pair, with the Persian text first and the
 * English second. Titles, sentences and action labels are separate entries, so one banner draws on
 * several of them. Text in braces is left as literal placeholder text in both languages.
 */
package com.veldario.vpn.ui.connect

import com.veldario.vpn.brand.brandEn
import com.veldario.vpn.brand.brandFa
import com.veldario.vpn.ui.copy.Copy

/** Every connect-surface banner string. */
internal object BannerCopy {
    val expired = Copy("اشتراک شما تمام شده", "Subscription expired")
    /**
     * Both languages keep the same {name} token, so any substitution works the same in either
     * language.
     */
    val expiredSentence = Copy(
        "با «{name}» دیگر نمی‌توانید وصل شوید؛ برای ادامه، تمدیدش کنید.",
        "“{name}” can't connect any more; renew to keep going.",
    )
    val expiringSoon = Copy("اشتراک {time} دیگر تمام می‌شود", "Your subscription ends in {time}")
    val dataLow = Copy("فقط {data} از حجم اشتراک مانده", "Only {data} of data left")
    val renewNow = Copy("همین حالا تمدید کنید تا اتصال قطع نشود.", "Renew now so the connection doesn't stop.")
    val renew = Copy("تمدید", "Renew")
    val updateReady = Copy("نسخهٔ جدید آماده است", "A new version is ready")
    /**
     * The {percent} token holds the whole progress value, because neither language adds a percent
     * sign.
     */
    val updateDownloading = Copy("در حال دریافت نسخهٔ جدید، {percent}", "Downloading the new version, {percent}")
    val updateInstallReady = Copy("دریافت کامل شد؛ آمادهٔ نصب است.", "Downloaded and ready to install.")
    val update = Copy("به‌روزرسانی", "Update")
    val install = Copy("نصب", "Install")
    val panelOffline = Copy("اطلاعات حساب به‌روز نشد", "Account info couldn't refresh")
    val panelOfflineSentence = Copy("VPN همچنان کار می‌کند؛ کمی بعد دوباره امتحان کنید.", "Connecting still works; try again in a moment.")
    val fasterRoute = Copy("مسیر سریع‌تری پیدا شد", "A faster route is available")
    val fasterRouteSentence = Copy(
        "مسیر فعلی کند است؛ بدون قطع شدن اتصال عوضش می‌کنیم.",
        "This route is slow; we can switch without dropping you.",
    )
    val switchNow = Copy("تعویض مسیر", "Switch")
    val later = Copy("بعداً", "Later")
    /**
     * Brand names come in through Kotlin string templates when the object initializes, unlike the
     * brace tokens, which stay literal.
     */
    val notificationsOff = Copy("اعلان‌های $brandFa خاموش است", "$brandEn notifications are off")
    val notificationsOffSentence = Copy(
        "برای همین، وقتی اتصال قطع یا دوباره وصل شود، اعلانی در ویندوز نمی‌بینید.",
        "So Windows won't tell you when the connection drops or comes back.",
    )
    val turnOn = Copy("روشن کردن", "Turn on")
    /** Label for sponsored content. */
    val sponsored = Copy("پیشنهاد", "Sponsored")
}
