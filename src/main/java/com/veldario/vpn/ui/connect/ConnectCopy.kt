/*
 * Holds the connect screen's user-facing text as one object of Copy values, each pairing a Persian
 * (fa) and an English (en) string. Several entries carry brace-delimited placeholders such as
 * {time} or {country}. Within every entry both languages name exactly the same placeholders, so
 * any edit or new entry must keep the two sets matching.
 */
package com.veldario.vpn.ui.connect

import com.veldario.vpn.ui.copy.Copy

// Persian and English copy for the connect screen.
object ConnectCopy {
    /**
     * Takes two placeholders, {time} then {data}. The Persian text separates them with the Arabic
     * comma where the English uses a Latin one.
     */
    val serviceDescription = Copy(
        fa = "اشتراک: {time}، {data}",
        en = "Your service: {time}, {data}",
    )
    val openAccount = Copy(fa = "باز کردن حساب", en = "Open account")

    /**
     * The wording has one form only, so neither language changes it for one versus many unread
     * items.
     */
    val notificationsUnread = Copy(
        fa = "اعلان‌ها، {count} خوانده‌نشده",
        en = "Notifications, {count} unread",
    )

    val automatic = Copy(fa = "خودکار", en = "Automatic")
    val bestRoute = Copy(fa = "بهترین مسیر، خودکار", en = "Best route, picked for you")
    /**
     * Unlike bestRoute, this entry names the chosen route through {route}, which leads the
     * sentence in both languages.
     */
    val yourPick = Copy(fa = "{route}، انتخاب شما", en = "{route}, your pick")
    val chooseLocation = Copy(fa = "انتخاب مکان", en = "Choose a location")

    val smartChoice = Copy(fa = "انتخاب هوشمند", en = "Smart choice")

    val locationDescription = Copy(
        fa = "مکان: {country}، {route}",
        en = "Location: {country}, {route}",
    )
    val alreadySmart = Copy(
        fa = "انتخاب هوشمند از قبل فعال است.",
        en = "You're already on the smart choice.",
    )
    val smartConnecting = Copy(
        fa = "انتخاب هوشمند: {country}",
        en = "Smart choice: {country}",
    )
    val connectedFor = Copy(fa = "مدت اتصال", en = "Connected for")

    /**
     * Unlike connectedFor, which has no placeholder, this entry embeds the duration as {time}.
     */
    val timerDescription = Copy(fa = "مدت اتصال {time}", en = "Connected for {time}")

    /**
     * Word order differs by language: the Persian puts {time} first, the English puts it after the
     * verb. So a placeholder's position in one language says nothing about the other.
     */
    val verifiedAgo = Copy(fa = "{time} تأیید شد", en = "verified {time}")
    val checkingExit = Copy(fa = "در حال بررسی خروجی…", en = "Checking your exit…")

    val download = Copy(fa = "دانلود", en = "Download")
    val upload = Copy(fa = "آپلود", en = "Upload")

    val ping = Copy(fa = "پینگ", en = "Ping")

    /**
     * The three placeholders {down}, {up} and {ping} appear in the same order in both texts.
     */
    val liveDescription = Copy(
        fa = "دانلود {down}، آپلود {up}، پینگ {ping}",
        en = "Download {down}, upload {up}, ping {ping}",
    )
    val openReport = Copy(
        fa = "باز کردن گزارش اتصال",
        en = "Open the connection report",
    )

    val notMeasured = Copy(fa = "هنوز اندازه‌گیری نشده", en = "Not measured yet")
    val warmupHint = Copy(
        fa = "اولین اتصال کمی بیشتر طول می‌کشد، چون مسیرها را روی اینترنت شما امتحان می‌کنیم.",
        en = "The first connection takes a little longer while we test routes on your network.",
    )

    // Short reasons shown when the connection is re-established.
    val reasonNetworkChanged = Copy(
        fa = "شبکهٔ رایانه عوض شد",
        en = "Your PC switched networks",
    )
    val reasonNetworkBack = Copy(
        fa = "اینترنت رایانه برگشت",
        en = "Your internet is back",
    )
    val reasonSwitch = Copy(fa = "مکان را عوض کردید", en = "You changed location")
    val reasonSlow = Copy(
        fa = "مسیر قبلی کند شده بود",
        en = "The last route had slowed down",
    )
    val reasonVideo = Copy(
        fa = "ویدیوها گیر می‌کردند",
        en = "Videos were stalling",
    )
    val reasonRebuilt = Copy(
        fa = "اتصال از نو برقرار می‌شود",
        en = "The connection is being rebuilt",
    )

    /**
     * Like the other reason entries, these carry no placeholders.
     */
    val reasonWake = Copy(
        fa = "رایانه از حالت خواب بیرون آمد",
        en = "Your PC woke from sleep",
    )
    val reasonOffline = Copy(
        fa = "اینترنت رایانه قطع است",
        en = "Your PC is offline",
    )

    // Plain-language reasons for connection failures.
    val reasonUnreachable = Copy(
        fa = "سرورها از این شبکه در دسترس نیستند",
        en = "The servers can't be reached from this network",
    )
    /**
     * Describes a failure and the next attempt in one string, with the two clauses joined by a
     * semicolon in both languages.
     */
    val reasonMasking = Copy(
        fa = "مسیرهای عادی جواب ندادند؛ با پوشش مسیر امتحان می‌کنیم",
        en = "Regular routes didn't answer; trying route masking",
    )
}
