/*
 * Holds the fixed Persian and English text for the connection details page, as one shared object
 * of read-only values grouped by page section. Every entry is built as a Copy with the Persian
 * text first and the English text second. Words in braces are placeholders, and both languages of
 * an entry always use the same placeholder names, sometimes in a different word order.
 */
package com.veldario.vpn.ui.report

import com.veldario.vpn.ui.copy.Copy

/**
 * The copy behind the connection details page: this session, the route, the exit,
 * performance, plan usage, recent route checks and the technical details, in Persian
 * and English.
 */
object ReportDetailsCopy {
    /**
     * Every later entry keeps this argument order, Persian then English, so swapping them in one
     * entry would show that entry in the wrong language.
     */
    val title = Copy("جزئیات اتصال", "Connection details")

    val session = Copy("این اتصال", "This session")
    val connectedFor = Copy("مدت اتصال", "Connected for")
    /**
     * Unlike connectedFor, this carries a {time} placeholder, so both texts must keep that exact
     * token.
     */
    val timerDescription = Copy("مدت اتصال {time}", "Connected for {time}")

    val downloaded = Copy("دریافت‌شده", "Downloaded")
    val uploaded = Copy("ارسال‌شده", "Uploaded")
    val measuring = Copy("در حال اندازه‌گیری…", "Measuring…")

    val notConnectedTitle = Copy("وصل نیستید", "You're not connected")
    val notConnectedSentence = Copy(
        "بعد از اتصال، آمار، مسیر و خروجی شما اینجا نمایش داده می‌شود.",
        "Once you connect, this session's numbers, your route and your exit show up here.",
    )
    val goToConnect = Copy("رفتن به اتصال", "Go to Connect")

    val route = Copy("مسیر فعلی", "Route in use")
    val routeAutomatic = Copy("انتخاب خودکار", "Picked automatically")
    val routeManual = Copy("انتخاب شما", "Your pick")

    val exit = Copy("خروجی شما", "Your exit")
    val exitVerified = Copy("خروجی تأییدشده", "Verified exit")
    /**
     * The Persian text puts {time} before the verb while the English puts it last, so placeholders
     * are matched by name, not by position.
     */
    val verifiedAgo = Copy("{time} تأیید شد", "Verified {time}")
    val exitChecking = Copy("در حال بررسی خروجی شما…", "Checking your exit…")
    val exitCheckingSentence = Copy(
        "اتصال برقرار است؛ تأیید خروجی چند لحظه طول می‌کشد.",
        "The tunnel is up; confirming your exit takes a moment.",
    )
    val exitIp = Copy("نشانی IP خروجی: {ip}", "Exit IP address: {ip}")

    val performance = Copy("عملکرد فعلی", "Performance now")
    val ping = Copy("پینگ", "Ping")
    val pingSentence = Copy("زمان رفت و برگشت تا سرور", "Round trip to the server")
    val downloadSpeed = Copy("سرعت دانلود", "Download speed")
    val uploadSpeed = Copy("سرعت آپلود", "Upload speed")

    val plan = Copy("مصرف اشتراک", "Plan usage")
    val dataUsed = Copy("حجم مصرف‌شده", "Data used")
    /**
     * Both languages name {used} and {limit}, so any value supplied for one language also fits the
     * other.
     */
    val usedOf = Copy("{used} از {limit}", "{used} of {limit}")
    val dataLeft = Copy("{left} باقی‌مانده", "{left} left")
    val noDataLeft = Copy("حجم تمام شده است", "No data left")
    val dataUnlimited = Copy("حجم نامحدود", "Unlimited data")
    /**
     * The {used} token sits mid-sentence in Persian but leads in English.
     */
    val usedSoFar = Copy("تا حالا {used} مصرف شده", "{used} used so far")
    val timeLeft = Copy("زمان باقی‌مانده", "Time left")
    val validUntil = Copy("معتبر تا {date}", "Valid until {date}")
    val endedOn = Copy("در {date} تمام شد", "Ended on {date}")
    val noEndDate = Copy("بدون تاریخ پایان", "No end date")

    /**
     * Differs from usedOf only by the added word for used, so the two are not interchangeable.
     */
    val usageDescription = Copy("{used} از {limit} مصرف شده", "{used} of {limit} used")

    val checks = Copy("بررسی‌های اخیر مسیر", "Recent route checks")
    val checksEmpty = Copy("هنوز بررسی‌ای ثبت نشده است.", "No route checks recorded yet.")
    /**
     * Uses a {ping} placeholder rather than {time}, so it takes a different token than the other
     * timing entries.
     */
    val answeredIn = Copy("پاسخ در {ping}", "Answered in {ping}")

    val technical = Copy("جزئیات فنی", "Technical details")
    val technicalSentence = Copy(
        "برای پشتیبانی: پروتکل و نشانی سرور",
        "For support: protocol and server address",
    )
    val technicalShow = Copy("نمایش جزئیات فنی", "Show technical details")
    val technicalHide = Copy("پنهان کردن جزئیات فنی", "Hide technical details")
    /**
     * Expanded and collapsed are bare state words, kept separate from the show and hide action
     * labels above.
     */
    val expanded = Copy("باز", "Expanded")
    val collapsed = Copy("بسته", "Collapsed")
    val protocol = Copy("پروتکل", "Protocol")
    val endpoint = Copy("نشانی سرور", "Server address")
    val transport = Copy("نوع انتقال", "Transport")
    val security = Copy("امنیت", "Security")
    val serverName = Copy("نام سرور", "Server name")
    val routeName = Copy("نام مسیر", "Route name")
    val technicalNone = Copy("هنوز سروری انتخاب نشده است.", "No server is selected yet.")
}
