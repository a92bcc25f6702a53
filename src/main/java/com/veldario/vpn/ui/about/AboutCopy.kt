/*
 * Holds the About screen's user-facing text as Copy pairs with a Farsi and an English form,
 * grouped by section: tagline and version, update status, privacy and terms rows, licences, and
 * the website link. Brand names are inserted by Kotlin string templates when the object is first
 * used. The {version} and {percent} tokens stay literal.
 */
package com.veldario.vpn.ui.about

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.brand.brandEn
import com.veldario.vpn.brand.brandFa
import com.veldario.vpn.ui.copy.Copy

/**
 * About screen copy, in Farsi and English.
 */
internal object AboutCopy {

    val tagline = Copy(
        fa = "یک VPN سریع و مطمئن، مخصوص اینترنت ایران.",
        en = "A fast, dependable VPN built for Iran's internet.",
    )

    /**
     * The {version} token has no dollar sign, so Kotlin keeps it as literal text, and whatever
     * shows this string has to replace it.
     */
    val version = Copy(fa = "نسخهٔ {version}", en = "Version {version}")

    val updates = Copy(fa = "به‌روزرسانی", en = "Updates")
    val upToDate = Copy(fa = "آخرین نسخه را دارید", en = "You have the latest version")
    val upToDateSub = Copy(
        fa = "هر بار که برنامه را باز کنید، دوباره بررسی می‌کنیم.",
        en = "We check again every time you open the app.",
    )
    val checkNow = Copy(fa = "بررسی دوباره", en = "Check again")
    val checking = Copy(fa = "در حال بررسی…", en = "Checking…")
    val checkedNow = Copy(fa = "همین حالا بررسی شد", en = "Checked just now")

    val updateAvailable = Copy(fa = "نسخهٔ {version} آماده است", en = "Version {version} is ready")
    val updateAvailableSub = Copy(
        fa = "سریع‌تر و پایدارتر؛ اطلاعات و تنظیمات شما دست نمی‌خورد.",
        en = "Faster and steadier; your data and settings stay as they are.",
    )
    val download = Copy(fa = "دریافت به‌روزرسانی", en = "Download the update")
    val install = Copy(fa = "نصب به‌روزرسانی", en = "Install the update")
    /**
     * {percent} is also literal, and no percent sign is added here, so any value put in its place
     * must bring its own.
     */
    val downloading = Copy(fa = "در حال دریافت… {percent}", en = "Downloading… {percent}")
    val downloadFailed = Copy(
        fa = "دریافت کامل نشد؛ دوباره امتحان کنید.",
        en = "The download didn't finish; try again.",
    )
    val required = Copy(fa = "این به‌روزرسانی لازم است", en = "This update is required")

    val trust = Copy(fa = "حریم خصوصی و قوانین", en = "Privacy and terms")
    val privacy = Copy(fa = "حریم خصوصی", en = "Privacy")
    val privacySub = Copy(fa = "ما تاریخچهٔ مرور شما را نگه نمی‌داریم.", en = "We don't keep your browsing history.")
    val terms = Copy(fa = "قوانین استفاده", en = "Terms of use")
    val termsSub = Copy(fa = "تعهدات ما و شما", en = "What we and you agree to")

    /** Trust row for the account data-rights surface. */
    val manageData = Copy(fa = "اطلاعات حساب شما", en = "Your account data")
    val manageDataSub = Copy(fa = "درخواست مشاهده، دریافت یا حذف اطلاعات", en = "Ask to see, export or delete your data")

    val licences = Copy(fa = "مجوزهای متن‌باز", en = "Open-source licences")
    val openSource = Copy(fa = "متن‌باز", en = "Open source")
    /**
     * The braced ${brandFa} and the plain $brandEn work the same way; both are read once, when
     * AboutCopy is first used.
     */
    val licencesSub = Copy(
        fa = "پروژه‌هایی که ${brandFa} با آن‌ها ساخته شده",
        en = "The projects $brandEn is built with",
    )
    val licencesIntro = Copy(
        fa = "$brandFa به کمک این پروژه‌های متن‌باز ساخته شده است. از سازندگانشان سپاسگزاریم.",
        en = "$brandEn stands on these open-source projects. Thank you to the people who make them.",
    )

    /** Links to the website when the brand has one, otherwise to its Telegram channel. */
    val website = if (AppBrand.current.websiteUrl != null) {
        Copy(fa = "وب‌سایت $brandFa", en = "$brandEn website")
    } else {
        Copy(fa = "کانال تلگرام $brandFa", en = "$brandEn on Telegram")
    }

    val madeFor = Copy(
        fa = "با دقت و حوصله، برای اینترنت ایران",
        en = "Made with care for Iran's internet",
    )
}
