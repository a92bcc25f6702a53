/*
 * Holds the settings-screen wording as Copy values, each built with the Farsi text first and the
 * English text second. Every entry is a read-only val on a singleton object, grouped by screen
 * section, and the screens read them directly and fill any braced placeholders before display. One
 * entry, reduceMotionSub, is not built directly but returned by byMark from two variants. The
 * object keeps no mutable state and has no methods, so entries can be read in any order.
 */
package com.veldario.vpn.ui.settings

import com.veldario.vpn.brand.byMark
import com.veldario.vpn.ui.copy.Copy

/**
 * Farsi + English strings for the settings screens.
 * Placeholders such as {n}, {name}, {country} and {lane} are filled in by the caller.
 */
object SettingsCopy {
    // ── Connection ───────────────────────────────────────────────────

    val connection: Copy = Copy("اتصال", "Connection")

    /**
     * The "From the next connect" wording in autoSwitchSub marks this toggle as one that does not
     * change a session already running.
     */
    val autoSwitch: Copy = Copy("تعویض خودکار مسیر", "Switch routes automatically")

    val autoSwitchSub: Copy = Copy(
        "اگر مسیر کند شود، خودکار به مسیر بهتری می‌رویم. از اتصال بعدی اعمال می‌شود.",
        "Moves to a better route when this one slows down. From the next connect.",
    )

    /**
     * The Farsi and English titles are worded differently but describe the same toggle; edit both
     * together so the two languages stay in step.
     */
    val killSwitch: Copy = Copy(
        "اینترنت فقط با VPN",
        "Block internet while reconnecting",
    )
    val killSwitchSub: Copy = Copy(
        "اگر VPN قطع شود، تا وصل شدن دوباره اینترنت هم قطع می‌ماند. از اتصال بعدی اعمال می‌شود.",
        "Nothing leaves outside the tunnel until it's back. From the next connect.",
    )

    /**
     * The video group covers one toggle in several states: idle (videoSub), refused while
     * connected (videoBlocked), saved but with measuring deferred (videoConnected), measuring in
     * progress (videoRunning) and the trigger button (videoRun).
     */
    val video: Copy = Copy("بهینه‌سازی برای ویدیو", "Optimise for video")
    val videoSub: Copy = Copy(
        "سرعت مسیرها را دوباره می‌سنجیم تا ویدیو روان پخش شود.",
        "Re-measures your routes so video plays smoothly.",
    )
    /**
     * Re-measuring is only offered while disconnected; this string explains why the action is
     * refused.
     */
    val videoBlocked: Copy = Copy(
        "برای سنجش دوباره، اول VPN را قطع کنید.",
        "Disconnect first to re-measure your routes.",
    )
    val videoConnected: Copy = Copy(
        "تنظیم ویدیو همین حالا اعمال شد؛ سنجش مسیرها بعد از قطع اتصال انجام می‌شود.",
        "The video setting applies now; re-measuring routes waits until you disconnect.",
    )
    val videoRunning: Copy = Copy(
        "در حال سنجش مسیرها…",
        "Measuring your routes…",
    )
    val videoRun: Copy = Copy("اجرا", "Run")

    // ── Iranian sites ────────────────────────────────────────────────

    val iranian: Copy = Copy("سایت‌ها و برنامه‌های ایرانی", "Iranian sites and programs")
    /**
     * A short badge label, kept separate from the section title iranian so it can appear on its
     * own.
     */
    val iranianBadge: Copy = Copy("ایران", "Iran")

    /**
     * Unlike the connection toggles above, this one applies to a live connection at once, and both
     * smartRoutingSub and smartRoutingConnectedNote say so.
     */
    val smartRouting: Copy = Copy("سایت‌های ایرانی مستقیم", "Open Iranian ones directly")
    val smartRoutingSub: Copy = Copy(
        "بانک‌ها و سایت‌های داخلی بدون VPN باز می‌شوند؛ اگر وصل باشید، همین حالا اعمال می‌شود.",
        "Banks and local sites open without the VPN; applies right away if you're connected.",
    )
    val smartRoutingConnectedNote: Copy = Copy(
        "شما وصل هستید؛ تغییر این گزینه همین حالا روی اتصال اعمال می‌شود.",
        "You're connected; changing this applies to the connection right away.",
    )

    // ── Apps that bypass the VPN ─────────────────────────────────────

    val splitTunnel: Copy = Copy("برنامه‌هایی که بدون VPN کار کنند", "Programs that skip the VPN")

    /**
     * {n} is replaced by the caller with the count of bypassing programs. A count of zero has its
     * own wording in splitTunnelNone, and the caller chooses between the two.
     */
    val splitTunnelCount: Copy = Copy(
        "{n} برنامه بدون VPN کار می‌کند",
        "{n} programs connect directly",
    )

    val splitTunnelNone: Copy = Copy(
        "همهٔ برنامه‌ها از VPN استفاده می‌کنند",
        "All programs use the VPN",
    )

    /**
     * Promises a brief reconnect rather than "next connect", so it must stay accurate for whatever
     * options are shown with it.
     */
    val reconnectNote: Copy = Copy(
        "با تغییر این گزینه‌ها، اتصال یک لحظه قطع و وصل می‌شود.",
        "Changes here refresh your connection for a moment.",
    )

    val language: Copy = Copy("زبان", "Language")

    // ── Display ──────────────────────────────────────────────────────

    val display: Copy = Copy("نمایش", "Display")

    val reduceMotion: Copy = Copy("انیمیشن کمتر", "Reduce motion")
    /**
     * byMark receives two Copy values that differ only in the animated element they mention (wing
     * versus shield). Which variant is returned is decided inside byMark.
     */
    val reduceMotionSub: Copy = byMark(
        Copy(
            "بال ثابت می‌ماند و صفحه‌ها بدون حرکت کشویی عوض می‌شوند.",
            "The wing stays still and pages fade instead of sliding.",
        ),
        Copy(
            "سپر ثابت می‌ماند و صفحه‌ها بدون حرکت کشویی عوض می‌شوند.",
            "The shield stays still and pages fade instead of sliding.",
        ),
    )
    /**
     * Together with reduceMotionOn and reduceMotionOff this forms a three-way choice, where this
     * option defers to the operating system setting.
     */
    val reduceMotionSystem: Copy = Copy("مثل ویندوز", "Same as Windows")
    val reduceMotionOn: Copy = Copy("روشن", "On")
    val reduceMotionOff: Copy = Copy("خاموش", "Off")

    // ── Notifications ────────────────────────────────────────────────

    val notifications: Copy = Copy("اعلان‌ها", "Notifications")
    /**
     * The On and Off pairs are alternatives; the screen shows one title and subtitle pair
     * depending on the notification state, with notificationsTurnOn as the action for the off
     * state.
     */
    val notificationsOnTitle: Copy = Copy("اعلان اتصال روشن است", "Connection notifications are on")
    val notificationsOnSub: Copy = Copy(
        "قطع و وصل شدن اتصال را در اعلان‌های ویندوز می‌بینید. برای تغییر، اینجا کلیک کنید.",
        "Windows notifications tell you when the connection drops or comes back. Click to change.",
    )
    val notificationsOffTitle: Copy = Copy("اعلان‌ها خاموش است", "Notifications are off")
    val notificationsOffSub: Copy = Copy(
        "روشنشان کنید تا وضعیت اتصال و یادآوری تمدید را ببینید.",
        "Turn them on to see the connection status and when your plan ends.",
    )
    val notificationsTurnOn: Copy = Copy("روشن کردن", "Turn on")

    // ── Advanced ─────────────────────────────────────────────────────

    val advanced: Copy = Copy("پیشرفته", "Advanced")

    /**
     * Lists the four advanced areas defined below: QUIC, multiplexing, route masking (finalMask)
     * and diagnostics. Update it if one is added or removed.
     */
    val advancedSub: Copy = Copy(
        "حالت QUIC، اتصال چندگانه، پوشش مسیر و عیب‌یابی",
        "QUIC mode, multiplexing, route masking and diagnostics",
    )

    /**
     * Matches the Always option of the masking mode (finalMaskAlways) and its label text «همیشه» /
     * "Always".
     */
    val experimentalOnSub: Copy = Copy(
        "پوشش مسیر روی «همیشه» است (آزمایشی)",
        "Route masking is set to Always (beta)",
    )

    /**
     * Same text as splitTunnel but a separate field, so editing one does not change the other.
     */
    val appsTitle: Copy = Copy("برنامه‌هایی که بدون VPN کار کنند", "Programs that skip the VPN")
    val appsIntroTitle: Copy = Copy(
        "برنامه‌هایی که انتخاب کنید، بدون VPN به اینترنت وصل می‌شوند",
        "Programs you pick connect without the VPN",
    )
    val appsIntroSub: Copy = Copy(
        "مناسب پیام‌رسان‌های ایرانی، برنامه‌های دانلود و هر برنامه‌ای که فقط با اینترنت ایران کار می‌کند.",
        "For Iranian messengers, download managers and any program that only works on Iran's internet.",
    )
    val appsSearch: Copy = Copy("جستجوی برنامه", "Search programs")
    val appsSearchPlaceholder: Copy = Copy("نام برنامه را بنویسید", "Type a program name")
    val appsRecommended: Copy = Copy("پیشنهادی برای ایران", "Recommended for Iran")
    val appsSelectRecommended: Copy = Copy("انتخاب همه", "Select all")
    val appsAll: Copy = Copy("همهٔ برنامه‌ها", "All programs")
    val appsOther: Copy = Copy("برنامه‌های دیگر", "Other programs")
    val appsSelected: Copy = Copy("{n} انتخاب شده", "{n} selected")
    /**
     * The two languages differ in punctuation here: the Farsi ends with an ellipsis and the
     * English does not.
     */
    val appsLoading: Copy = Copy("در حال آماده‌سازی فهرست برنامه‌ها…", "Getting your programs")
    val appsNoMatchTitle: Copy = Copy("برنامه‌ای با این نام پیدا نشد", "No program by that name")
    val appsNoMatchSub: Copy = Copy(
        "نام دیگری را امتحان کنید؛ اگر برنامه باز نیست، اول آن را باز کنید.",
        "Try another name; if the program isn't running, open it first.",
    )
    val appsClearSearch: Copy = Copy("پاک کردن جستجو", "Clear search")
    val appsEmptyTitle: Copy = Copy("برنامه‌ای پیدا نشد", "No programs found")
    val appsEmptySub: Copy = Copy(
        "فقط برنامه‌هایی که الان باز هستند اینجا دیده می‌شوند؛ برنامه را باز کنید و دوباره سر بزنید.",
        "Only programs that are running show up here; open the program, then check back.",
    )
    /**
     * After apply, appsApplyConnected or appsApplyLater describes the outcome, one for an active
     * connection and one for the next connect.
     */
    val appsApply: Copy = Copy("اعمال تغییرها", "Apply changes")
    val appsApplyConnected: Copy = Copy(
        "برای اعمال تغییر، اتصال یک لحظه قطع و وصل می‌شود.",
        "Your connection refreshes for a moment to apply it.",
    )
    val appsApplyLater: Copy = Copy(
        "از اتصال بعدی اعمال می‌شود.",
        "Applies from the next connect.",
    )
    /**
     * A short tag for a selected program.
     */
    val appsDirect: Copy = Copy("مستقیم", "Direct")

    val advancedIntroTitle: Copy = Copy(
        "برای شبکه‌های خاص",
        "For special networks",
    )
    val advancedIntroSub: Copy = Copy(
        "تنظیمات پیش‌فرض برای بیشتر کاربران بهترین است؛ این‌ها را فقط اگر پشتیبانی گفت تغییر دهید.",
        "The defaults suit most people; change these only if support asks you to.",
    )

    val network: Copy = Copy("شبکه", "Network")

    /**
     * quicAuto, quicOn and quicOff form a three-way choice; quicSub recommends the Auto option.
     */
    val quic: Copy = Copy("حالت QUIC", "QUIC mode")
    val quicSub: Copy = Copy(
        "برای سرعت بیشتر ویدیو و شبکه‌های اجتماعی. حالت خودکار برای بیشتر اینترنت‌ها مناسب است.",
        "For fast video and social traffic. Automatic suits most networks.",
    )
    val quicAuto: Copy = Copy("خودکار", "Auto")
    val quicOn: Copy = Copy("روشن", "On")
    val quicOff: Copy = Copy("خاموش", "Off")

    val mux: Copy = Copy("اتصال چندگانه برای فیدها", "Multiplexing for feeds")
    val muxSub: Copy = Copy(
        "فید اینستاگرام سریع‌تر باز می‌شود. از اتصال بعدی اعمال می‌شود.",
        "Speeds up social feeds. From the next connect.",
    )

    val diagnostics: Copy = Copy("عیب‌یابی", "Diagnostics")
    val report: Copy = Copy("گزارش اتصال", "Connection report")
    val reportSub: Copy = Copy(
        "وضعیت اتصال، خروجی، سایت‌های ایرانی و سرعت در یک نگاه",
        "Tunnel, exit, Iranian sites and speed at a glance",
    )
    /**
     * The route check's outcome strings cover these cases: running, blocked while connected, no
     * subscription, PC offline, every route down, a faster route found, and the current route
     * already best.
     */
    val routeCheck: Copy = Copy("سنجش سریع مسیرها", "Quick route check")
    val routeCheckSub: Copy = Copy(
        "مسیرهای همین مکان را می‌سنجیم و سریع‌ترین را پیشنهاد می‌دهیم.",
        "Tests the routes of this location and suggests the fastest.",
    )
    val routeCheckRunning: Copy = Copy("در حال سنجش مسیرها…", "Checking routes…")
    val routeCheckBlocked: Copy = Copy(
        "برای سنجش، اول VPN را قطع کنید.",
        "Disconnect first to check routes.",
    )
    val routeCheckNoService: Copy = Copy(
        "اول یک اشتراک اضافه کنید.",
        "Add a subscription first.",
    )
    val routeCheckOffline: Copy = Copy(
        "رایانه به اینترنت وصل نیست؛ قبل از تغییر مسیر، اینترنت رایانه را بررسی کنید.",
        "Your PC's internet isn't reachable; check it before switching routes.",
    )
    val routeCheckAllDown: Copy = Copy(
        "هیچ مسیری از این مکان جواب نداد؛ مکان دیگری را امتحان کنید.",
        "No route in this location answered; try another location.",
    )
    /**
     * {name} takes a route label, for example one built from routeName such as "Germany · 2" in
     * English.
     */
    val routeCheckFaster: Copy = Copy(
        "{name} سریع‌تر جواب می‌دهد.",
        "{name} is answering faster.",
    )
    val routeCheckBest: Copy = Copy(
        "مسیر فعلی بهترین گزینهٔ این مکان است. اگر هنوز کند است، به ما بگویید.",
        "Your route is the best one here. If it still feels slow, tell us.",
    )
    val routeCheckUse: Copy = Copy(
        "استفاده از {name}",
        "Use {name}",
    )
    /**
     * {country} and {lane} are filled separately. The Farsi joins them with a Persian comma and
     * the English with a middle dot, so the result is not the same shape in both languages.
     */
    val routeName: Copy = Copy(
        "{country}، {lane}",
        "{country} · {lane}",
    )
    /**
     * Written as a lowercase noun phrase rather than a sentence, so it can fill a {name} slot such
     * as the one in routeCheckUse.
     */
    val routeCheckFasterRoute: Copy = Copy(
        "مسیر سریع‌تر",
        "the faster route",
    )
    /**
     * bundleSub states that the copied report leaves out the subscription link and personal data.
     * bundleCopied is the confirmation shown afterwards.
     */
    val bundle: Copy = Copy("کپی گزارش امن", "Copy a safe report")
    val bundleSub: Copy = Copy(
        "جزئیات اتصال برای پشتیبانی؛ بدون لینک اشتراک و اطلاعات شخصی.",
        "Connection details for support, without your link or personal data.",
    )
    val bundleCopied: Copy = Copy("گزارش امن کپی شد", "Safe report copied")

    /**
     * experimental is the section label and beta the short badge form of the same idea.
     */
    val experimental: Copy = Copy("آزمایشی", "Experimental")
    val beta: Copy = Copy("بتا", "Beta")
    val experimentalNote: Copy = Copy(
        "این گزینه‌ها هنوز آزمایشی‌اند و ممکن است اتصال را کندتر کنند.",
        "These are still experimental and may slow your connection.",
    )
    /**
     * The Farsi keeps the parenthetical «آزمایشی» while the English uses "(beta)", matching
     * finalMask's use of beta rather than experimental.
     */
    val finalMask: Copy = Copy("پوشش مسیر (آزمایشی)", "Route masking (beta)")
    val finalMaskSub: Copy = Copy(
        "اگر هیچ مسیر عادی وصل نشد، خودکار با پوشش مسیر امتحان می‌کنیم.",
        "If no regular route connects, we try again with masking automatically.",
    )
    // Route-masking mode: Standard never masks; Smart masks only as a
    // fallback; Always tries the masked path first.
    val finalMaskModeTitle: Copy = Copy("حالت پوشش", "Masking mode")
    /**
     * The field names use Control for the option labelled "Standard"/«عادی», which is the mode
     * that never masks.
     */
    val finalMaskSmart: Copy = Copy("هوشمند", "Smart")
    val finalMaskControl: Copy = Copy("عادی", "Standard")
    val finalMaskAlways: Copy = Copy("همیشه", "Always")
    val finalMaskSmartSub: Copy = Copy(
        "فقط وقتی مسیرهای عادی وصل نشوند.",
        "Only when the regular routes don't connect.",
    )
    val finalMaskControlSub: Copy = Copy(
        "هرگز؛ فقط مسیرهای عادی.",
        "Never; regular routes only.",
    )
    val finalMaskAlwaysSub: Copy = Copy(
        "اول با پوشش، سپس مسیر عادی.",
        "Masked first, then the regular route.",
    )
    // Safety scope — the masked path only ever covers TLS-wrapped routes.
    val finalMaskScope: Copy = Copy(
        "فقط برای مسیرهای ابری با رمزگذاری TLS؛ روی مسیر مستقیم، HTTP ساده و مسیرهای ویژه هرگز اعمال نمی‌شود.",
        "Only for TLS routes over the cloud; never applied to direct, plain HTTP or VIP routes.",
    )
    /**
     * States that the regular path stays available, which agrees with every mode keeping the
     * unmasked route.
     */
    val finalMaskFallback: Copy = Copy(
        "از اتصال بعدی اعمال می‌شود؛ مسیر عادی همیشه در دسترس می‌ماند.",
        "Applies from the next connect; the regular path always stays available.",
    )
    /**
     * Shown with the risky badge. finalMaskUnsafeSub states that it only acts in route-masking
     * mode and that certificate checks stay on.
     */
    val finalMaskUnsafe: Copy = Copy(
        "سازگاری TLS آزمایشی (پرخطر)",
        "Experimental TLS compatibility (risky)",
    )
    val finalMaskUnsafeSub: Copy = Copy(
        "فقط در حالت پوشش مسیر کار می‌کند و آزمایشی است. بررسی گواهی امنیتی همچنان روشن می‌ماند.",
        "Route-masking mode only; experimental fingerprint. Certificate checks stay on.",
    )
    val risky: Copy = Copy("پرخطر", "Risky")
}
