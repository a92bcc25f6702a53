/*
 * Holds the Persian and English text pairs for the config-share sheet, each wrapped in Copy. Brace
 * placeholders such as {first} and {second} stay literal for later filling. apps supplies their
 * values keyed by those exact names, so renaming a key on either side breaks the match.
 */
package com.veldario.vpn.ui.locations

import com.veldario.vpn.brand.brandEn
import com.veldario.vpn.brand.brandFa
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat

/** Texts of the config-share sheet. */
internal object ConfigShareCopy {
    val title = Copy("استفاده از این سرور در برنامهٔ دیگر", "Use this server in another app")

    val action = Copy("استفاده در برنامهٔ دیگر", "Use in another app")

    /** `params` = {country, lane}. */
    val server = Copy("{country}، {lane}", "{country} · {lane}")
    /**
     * $brandFa and $brandEn are Kotlin string templates resolved when the object initializes,
     * unlike the brace placeholders.
     */
    val why = Copy("اگر $brandFa با اینترنت شما وصل نمی‌شود، همین سرور را در {first} یا {second} امتحان کنید.",
        "If $brandEn can't connect on your network, run this same server in {first} or {second}.")

    val openElsewhere = Copy("باز کردن در برنامهٔ دیگر", "Open in another app")
    /**
     * Uses the same {first}/{second} keys as why, so one apps array fills both.
     */
    val openElsewhereSub = Copy("{first}، {second} یا هر برنامهٔ سازگار", "{first}, {second} or any compatible app")
    val share = Copy("اشتراک‌گذاری لینک سرور", "Share the server link")
    val copy = Copy("کپی لینک سرور", "Copy the server link")
    val personal = Copy("این لینک مخصوص اشتراک شماست؛ آن را عمومی منتشر نکنید.",
        "This link belongs to your subscription; don't post it publicly.")

    val routeHint = Copy(
        "برای استفاده از یک مسیر در برنامهٔ دیگر، روی آن راست‌کلیک کنید.",
        "Right-click a route to use it in another app.",
    )

    /** Names of the other apps, kept left-to-right. */
    internal val apps = arrayOf<Pair<String, Any>>("first" to HxFormat.ltr("v2rayN"), "second" to HxFormat.ltr("Hiddify"))
}
