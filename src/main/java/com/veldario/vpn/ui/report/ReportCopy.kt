/*
 * Collects the status screen's user-facing text as constant Copy values, each pairing a Persian
 * string with its English counterpart, in that argument order. Entries are grouped by the screen
 * region that shows them, and within a group by the connection state they describe, such as up,
 * restoring, opening, failed or off. The object holds no logic or mutable state, and its vals are
 * created together when the object is first accessed. Callers pick a value, choose the language
 * through Copy and fill in any named placeholder themselves.
 */
package com.veldario.vpn.ui.report

import com.veldario.vpn.ui.copy.Copy

/**
 * Persian and English copy for the status screen.
 *
 * Placeholders in braces, such as `{time}` or `{country}`, are filled in by the caller.
 */
object ReportCopy {

    // --- The hero ------------------------------------------------------------
    val connectedFor = Copy("مدت اتصال", "Connected for")

    /** Shown in place of the status details while not connected. */
    val notConnectedTitle = Copy("وصل نیستید", "You're not connected")
    /**
     * Body sentence that goes with notConnectedTitle for the not-connected state.
     */
    val notConnected = Copy(
        "بعد از اتصال، وضعیت اتصال و سرعت لحظه‌ای را اینجا می‌بینید.",
        "Connect to see live checks and speed here.",
    )
    val goToConnect = Copy("رفتن به اتصال", "Go to Connect")

    // --- The verified exit ---------------------------------------------------
    val exit = Copy("خروجی تأییدشده", "Verified exit")
    /**
     * Each exit state has a short label and a longer sentence variant: pending while the tunnel is
     * up but the exit is not yet confirmed, and restoring while the connection comes back.
     */
    val exitPending = Copy("در حال بررسی خروجی…", "Checking your exit…")
    val exitPendingSentence =
        Copy("اتصال برقرار است؛ تأیید خروجی چند لحظه طول می‌کشد.", "The tunnel is up; confirming your exit takes a moment.")
    val exitRestoring = Copy("اتصال در حال بازیابی است", "Restoring the connection")
    val exitRestoringSentence = Copy("بعد از برقراری دوبارهٔ اتصال، خروجی دوباره بررسی می‌شود.", "We'll re-check your exit once the connection is back.")
    /**
     * The placeholder sits in a different position in each language: Persian puts {time} first,
     * while English puts it after the verb. Callers must therefore substitute by name rather than
     * by position or by concatenating fragments.
     */
    val verifiedAgo = Copy("{time} تأیید شد", "Verified {time}")
    val checkedAgo = Copy("{time} بررسی شد", "checked {time}")
    /**
     * Idle label for the re-check action; checkingNow is its in-progress counterpart.
     */
    val checkAgain = Copy("بررسی دوباره", "Check again")
    val checkingNow = Copy("در حال بررسی…", "Checking…")

    // --- The status checks ---------------------------------------------------
    val checksHeader = Copy("بررسی‌ها", "Checks")
    /**
     * Titles of the four check rows; each row has its own state strings further down.
     */
    val checkTunnel = Copy("تونل امن", "Secure tunnel")
    val checkExit = Copy("خروجی", "Exit")
    val checkIranApps = Copy("سایت‌های ایرانی", "Iranian sites")
    val checkSpeed = Copy("سرعت", "Speed")

    /**
     * The tunnel has five states, from up through restoring, opening and failed to off. Only the
     * restoring text tells the user that no action is needed.
     */
    val tunnelUp = Copy("برقرار است و ترافیک شما از آن می‌گذرد.", "Up, and your traffic goes through it.")
    val tunnelRestoring = Copy("در حال بازیابی؛ لازم نیست کاری کنید.", "Restoring; you don't need to do anything.")
    val tunnelOpening = Copy("در حال برقراری…", "Opening…")
    val tunnelFailed = Copy("آخرین تلاش برای اتصال ناموفق بود.", "The last try didn't connect.")
    val tunnelOff = Copy("وصل نیستید.", "You're not connected.")

    /**
     * Only this exit text carries a {country} placeholder. The checking and off texts have no
     * placeholders.
     */
    val exitVerified = Copy("خروجی شما {country} است.", "You leave via {country}.")

    val exitChecking = Copy("در حال تأیید…", "Being confirmed…")
    val exitOff = Copy("بعد از اتصال بررسی می‌شود.", "Checked once you connect.")

    /**
     * The Iranian-sites row has four states: on, ready, only-listed and off. Only the off text
     * tells the user which setting to turn on.
     */
    val iranAppsOn = Copy("بدون VPN و مستقیم باز می‌شوند.", "They open directly, outside the VPN.")
    val iranAppsReady = Copy("«سایت‌های ایرانی مستقیم» روشن است.", "Smart routing is on.")
    val iranAppsOnlyListed = Copy(
        "سایت‌هایی که در «سایت‌ها و IPها» نیستند مستقیم و بدون VPN باز می‌شوند.",
        "Sites not in Sites & IPs open directly, outside the VPN.",
    )
    val iranAppsOff = Copy(
        "از VPN می‌گذرند و شاید باز نشوند؛ «سایت‌های ایرانی مستقیم» را روشن کنید.",
        "They go through the VPN and may not open; turn on smart routing.",
    )

    /**
     * The three speed tiers share one template with a {ping} placeholder. This object holds no
     * thresholds, so the caller chooses the tier.
     */
    val speedGood = Copy("خوب، پینگ {ping}", "Good; ping {ping}")

    val speedOk = Copy("متوسط، پینگ {ping}", "OK; ping {ping}")

    val speedSlow = Copy("کند، پینگ {ping}", "Slow; ping {ping}")

    /**
     * Unlike the three tiers above, this text has no {ping} placeholder.
     */
    val speedFaster = Copy("کند است؛ مسیر سریع‌تری پیدا شد.", "Slow; a faster route is available.")
    val speedMeasuring = Copy("در حال اندازه‌گیری…", "Measuring…")
    val speedOff = Copy("بعد از اتصال اندازه‌گیری می‌شود.", "Measured once you connect.")

    // --- Verdict labels ------------------------------------------------------
    val verdictPass = Copy("سالم", "Passed")
    /**
     * Five verdict words, one for each outcome: pass, pending, warn, fail and off.
     */
    val verdictPending = Copy("در حال بررسی", "Checking")
    val verdictWarn = Copy("نیاز به بررسی", "Needs attention")
    val verdictFail = Copy("مشکل دارد", "Problem")
    val verdictOff = Copy("فعال نیست", "Not running")

    // --- The card actions ----------------------------------------------------
    val openIranApps = Copy("تنظیم برنامه‌هایی که بدون VPN کار کنند", "Set up programs that skip the VPN")

    // --- Live speed ----------------------------------------------------------
    val liveSpeed = Copy("سرعت لحظه‌ای", "Live speed")
    val download = Copy("دانلود", "Download")
    val upload = Copy("آپلود", "Upload")
    val ping = Copy("پینگ", "Ping")
    val peak = Copy("حداکثر {speed}", "Peak {speed}")

    /**
     * {quality} is supplied by the caller; streamLow is the alternative text and has no
     * placeholder.
     */
    val streamGoodFor = Copy("مناسب برای ویدیوی {quality}", "Good for {quality} video")

    val streamLow = Copy("پهنای باند کم", "Low bandwidth")
    val chartEmpty = Copy("نمودار با اولین اندازه‌گیری‌ها پر می‌شود.", "The chart fills in with the first measurements.")

    /**
     * Two placeholders, {now} and {peak}, are filled independently. Both come before the end of
     * the sentence in each language.
     */
    val chartDescription = Copy(
        "سرعت دانلود در دو دقیقهٔ اخیر؛ الان {now}، حداکثر {peak}",
        "Download speed over the last two minutes; now {now}, peak {peak}",
    )

    // --- Session -------------------------------------------------------------
    val session = Copy("این اتصال", "This session")
    val used = Copy("مصرف این اتصال", "Used this session")
    /**
     * {down} and {up} appear in the same order in both languages.
     */
    val usedValue = Copy("دانلود {down}، آپلود {up}", "{down} down, {up} up")

    val route = Copy("مسیر فعلی", "Route in use")
    /**
     * routeAutomatic and routeManual are the two alternative values shown under the route heading.
     */
    val routeAutomatic = Copy("انتخاب خودکار", "Picked automatically")
    val routeManual = Copy("انتخاب شما", "Your pick")

    // --- Events --------------------------------------------------------------
    val events = Copy("رویدادهای اخیر", "Recent events")
    /**
     * Text for the case where no events have been recorded.
     */
    val eventsEmpty = Copy("هنوز رویدادی ثبت نشده است.", "Nothing recorded yet.")
    val eventConnected = Copy("وصل شد", "Connected")

    /**
     * Each event that names a country has a country-free variant alongside it: eventConnected
     * pairs with eventConnectedTo, and eventFailed pairs with eventFailedAt.
     */
    val eventConnectedTo = Copy("به {country} وصل شد", "Connected to {country}")

    val eventFailed = Copy("یک مسیر جواب نداد", "A route didn't answer")

    val eventFailedAt = Copy("{country} جواب نداد", "{country} didn't answer")

    val eventReconnected = Copy("دوباره وصل شد", "Reconnected")
    val eventDropped = Copy("اتصال قطع شد و دوباره برقرار شد", "The connection dropped and recovered")
    val eventSlowSwitch = Copy("مسیر کند شد؛ به مسیر دیگری رفتیم", "A route slowed down; we moved to another")
    val eventBetterRoute = Copy("به مسیر بهتری رفتیم", "Moved to a better route")

    // --- Footer links --------------------------------------------------------
    val details = Copy("جزئیات بیشتر", "More details")
    /**
     * Each footer link has a title and a supporting sentence, and help pairs with helpSentence in
     * the same way.
     */
    val detailsSentence = Copy("آمار کامل و سابقهٔ اتصال", "Full statistics and history")
    val help = Copy("چیزی درست کار نمی‌کند؟", "Something not working?")
    val helpSentence = Copy("راهنما را ببینید یا به پشتیبانی پیام بدهید.", "Read the help or message support.")
}
