/*
 * Stores the Settings body's user-facing text as Copy pairs, each with a Persian and an English
 * string; the object holds no logic, so choosing the language is up to whoever reads a Copy.
 */
package com.veldario.vpn.ui.settings

import com.veldario.vpn.ui.copy.Copy

/** Persian-first copy for the Settings body. */
object SettingsV3Copy {

    /**
     * Subtitle under the advanced fold, briefly naming what the fold holds.
     */
    val advancedFoldSub = Copy(
        fa = "اینترنت فقط با VPN، برنامه‌ها، سایت‌ها، عیب‌یابی",
        en = "Kill switch, apps, sites, diagnostics",
    )
    /**
     * Both strings name the Windows firewall, which matches the Desktop in the field's name.
     */
    val killSwitchDesktopNote = Copy(
        fa = "تا وقتی برنامه دوباره وصل می‌شود، فایروال ویندوز اینترنت بدون VPN را می‌بندد.",
        en = "While the app reconnects, the Windows firewall keeps every app off the internet without the VPN.",
    )

    // Diagnostics.
    val diagnosticsSub = Copy(
        fa = "رایانه، اپراتور، اشتراک و سرور خروجی را بررسی می‌کند",
        en = "Checks the PC, the operator, the subscription and the exit server",
    )
    val runCheck = Copy(fa = "شروع بررسی", en = "Run the check")
    /**
     * The name says phone, but both strings name the PC's internet.
     */
    val checkPhone = Copy(fa = "اینترنت رایانه", en = "PC internet")
    val checkOperator = Copy(fa = "مسیر اپراتور", en = "Operator route")
    val checkSubscription = Copy(fa = "اشتراک", en = "Subscription")
    val checkExit = Copy(fa = "سرور خروجی", en = "Exit server")
    val allWorking = Copy(fa = "همه‌چیز سالم است. می‌توانید وصل شوید.", en = "Everything works. You can connect.")
    /**
     * Tells users that the check works from what the app has already seen, so it uses no data.
     */
    val diagnosticsNote = Copy(
        fa = "از آنچه برنامه روی همین شبکه دیده است؛ حجمی مصرف نمی‌کند.",
        en = "From what the app has seen on this network; uses no data.",
    )

    val moreAdvanced = Copy(fa = "تنظیمات بیشتر", en = "More settings")
}
