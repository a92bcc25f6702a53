package com.veldario.vpn.ui.connection

import com.veldario.vpn.ui.copy.Copy

/**
 * Bilingual copy for the exit-IP row.
 */
object ExitIpCopy {

    /**
     * Each Copy takes the Persian text first and the English text second.
     */
    val label = Copy("IP خروجی", "Exit IP")
    val checking = Copy("در حال بررسی…", "Checking…")
    val unavailable = Copy("نامشخص", "Unknown")
    val same = Copy("مثل دفعهٔ قبل", "Same as last time")
    val changed = Copy("تغییر کرده", "Changed")

    /** "Last time: {ip}". */
    val before = Copy("دفعهٔ قبل: {ip}", "Last time: {ip}")

    /** Shown when only the listed sites go through the tunnel. */
    val onlyListed = Copy("فقط برای سایت‌های فهرست شما؛ بقیهٔ ترافیک مستقیم می‌رود", "For your listed sites only; other traffic goes direct")

    val copyAction = Copy("کپی IP خروجی", "Copy the exit IP")
    /**
     * ExitIpUi.trayText fills {ip} with the raw address, while the row's value line passes it
     * through HxFormat.ltr.
     */
    val tray = Copy("IP خروجی: {ip}", "Exit IP: {ip}")
}
