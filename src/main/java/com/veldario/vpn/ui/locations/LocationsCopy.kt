package com.veldario.vpn.ui.locations

import com.veldario.vpn.ui.copy.Copy

/**
 * All user-facing wording for the Locations screen, in one place so the screen composable carries no
 * string literals. Each entry pairs the Persian text with its English counterpart.
 */
object LocationsCopy {
    /** Country count under the list label; singular and plural forms. */
    val countriesOne = Copy("{n} کشور", "{n} country")
    /**
     * Persian keeps a counted noun singular, so both halves of this pair share the same Persian
     * text. Only English needs the separate plural form.
     */
    val countriesMany = Copy("{n} کشور", "{n} countries")

    /** Route count; singular and plural forms. */
    val routesOne = Copy("{n} مسیر", "{n} route")
    /**
     * Same as the country count: the Persian is identical across the singular and plural forms.
     */
    val routesMany = Copy("{n} مسیر", "{n} routes")

    /** Search field: placeholder, the two icon-only buttons and the result sentence. */
    val searchPlaceholder = Copy("جستجوی کشور یا مسیر", "Search a country or route")
    val searchLabel = Copy("جستجوی مکان", "Search locations")
    val clearSearch = Copy("پاک کردن جستجو", "Clear search")
    val searchEmptyTitle = Copy("کشوری با این نام پیدا نشد", "No country by that name")

    /** Only country names are matched, in Persian or English. */
    val searchEmptySub = Copy("نام کشور را فارسی یا انگلیسی بنویسید.", "Type the country's name in Persian or English.")
    val resultsOne = Copy("{n} نتیجه", "{n} result")
    /**
     * Same as the country count: only the English changes with the number.
     */
    val resultsMany = Copy("{n} نتیجه", "{n} results")
    /** Secondary action beside the primary connect: runs the speed test. */
    val testSpeedAction = Copy("تست سرعت", "Test speed")
    /** Smart pick, the per-country connect action and the recent-locations label. */
    val smartChoice = Copy("انتخاب هوشمند", "Smart choice")
    val smartChoiceSub = Copy("بهترین مسیر برای اینترنت فعلی شما", "The best route from your network right now")
    /** Shown before any speed test has run. */
    val smartChoiceUntested = Copy("بعد از اولین تست سرعت دقیق‌تر می‌شود", "Gets sharper after the first speed test")
    /**
     * {name} appears in both halves. A translation must keep the token verbatim so either language
     * takes the same argument.
     */
    val connectTo = Copy("اتصال به {name}", "Connect to {name}")
    val recents = Copy("اتصال‌های اخیر", "Recent")

    /** Favourites: section label plus per-row affordances. */
    val favourites = Copy("علاقه‌مندی‌ها", "Favourites")
    val favourite = Copy("علاقه‌مندی", "Favourite")
    /**
     * The country name is embedded because the button shows only an icon, so this sentence is its
     * whole description.
     */
    val addFavourite = Copy("افزودن {name} به علاقه‌مندی‌ها", "Add {name} to favourites")
    val removeFavourite = Copy("حذف {name} از علاقه‌مندی‌ها", "Remove {name} from favourites")

    /** Descriptor for expanding a country's routes, naming the country. */
    val openRoutes = Copy("مسیرهای {name}", "{name} routes")
    val footer = Copy("این فهرست از اشتراک‌های شما ساخته می‌شود.", "Locations come from your subscriptions.")
    val refreshing = Copy("در حال به‌روزرسانی اشتراک‌ها", "Refreshing your subscriptions")

    /** Region group headers. [regionOther] is the bucket for locations without a known region. */
    val regionEurope = Copy("اروپا", "Europe")
    val regionMiddleEast = Copy("خاورمیانه و قفقاز", "Middle East & Caucasus")
    val regionAsia = Copy("آسیا", "Asia")
    val regionAmericas = Copy("قارهٔ آمریکا", "The Americas")
    val regionOceania = Copy("اقیانوسیه", "Oceania")
    val regionOther = Copy("سایر مکان‌ها", "Other locations")

    /** The list label. */
    val orderedLocations = Copy("مکان‌های شما", "Your locations")
    /** Connection status of the selected location, in full and short forms. */
    val linkSelected = Copy("انتخاب فعلی", "Current choice")
    val linkConnecting = Copy("در حال اتصال…", "Connecting…")
    /**
     * This is the connected state before verification. It sits between linkConnecting and
     * linkVerified.
     */
    val linkLive = Copy("متصل، در حال بررسی", "Connected, checking")
    val linkVerified = Copy("متصل و امن", "Connected and verified")
    val linkRecovering = Copy("در حال بازیابی", "Restoring")
    /**
     * English has no shorter wording, so this repeats the full connecting text. Only the Persian
     * is shortened.
     */
    val linkShortConnecting = Copy("اتصال…", "Connecting…")
    val linkShortConnected = Copy("متصل", "Connected")
    val linkShortRecovering = Copy("بازیابی…", "Restoring…")
    /**
     * The short verified form adds the verification to the connected wording. It is not a bare
     * "Connected", so it stays distinct from linkShortConnected.
     */
    val linkShortVerified = Copy("متصل، تأیید شد", "Connected, verified")

    /** Speed test progress and the action that reopens it. */
    val speedTestProgress = Copy("{percent} انجام شد", "{percent} done")
    val speedTestOpen = Copy("نمایش تست سرعت", "Show the speed test")

    /** Empty, offline and error states. */
    val emptyTitle = Copy("هنوز مکانی ندارید", "No locations yet")
    val emptySub = Copy("برای دیدن سرورها، لینک اشتراک را اضافه کنید.", "Add your subscription link to get servers.")
    val offlineBanner = Copy(
        "این فهرست مربوط به آخرین به‌روزرسانی است؛ وقتی اینترنت برگردد، به‌روز می‌شود.",
        "This list is from the last update; it refreshes when you're back online.",
    )
    val offlineSub = Copy(
        "وای‌فای یا کابل شبکه را بررسی کنید؛ بعد از وصل شدن، فهرست خودکار نمایش داده می‌شود.",
        "Check Wi-Fi or the network cable; the list loads by itself once you're online.",
    )
    val openNetworkSettings = Copy("تنظیمات شبکه", "Network settings")
    val errorTitle = Copy("فهرست مکان‌ها دریافت نشد", "Couldn't load your locations")
    val errorSub = Copy(
        "دوباره تلاش کنید؛ اگر مشکل ادامه داشت، از بخش راهنما کمک بگیرید.",
        "Try again; if it keeps happening, Help is one click away.",
    )
    /** Expired subscription and its recovery actions. */
    val expiredTitle = Copy("اشتراک شما تمام شده", "Your subscription has ended")
    val expiredSub = Copy(
        "برای وصل شدن به این مکان‌ها، اشتراک را تمدید کنید.",
        "Renew to connect to these locations again.",
    )
    /**
     * This is an alternative to renewing. The expired copy offers adding or switching, not just
     * renewal.
     */
    val addAnother = Copy("افزودن اشتراک دیگر", "Add another subscription")
    val switchAccount = Copy("رفتن به اکانت دیگر", "Switch to another account")

    /** Subscriptions that can't connect, with the reason. */
    val unavailableTitle = Copy("اشتراک‌های شما فعلاً وصل نمی‌شوند", "Your subscriptions can't connect right now")
    val unavailableDisabled = Copy(
        "اشتراک شما غیرفعال شده است. برای فعال شدن دوباره، به پشتیبانی پیام بدهید.",
        "Your subscription has been turned off. Message support to turn it back on.",
    )
    val unavailableMissing = Copy(
        "اشتراک شما دیگر روی سرور پیدا نمی‌شود. پشتیبانی می‌تواند علتش را بررسی کند.",
        "Your subscription is no longer on the server. Support can check what happened.",
    )
    val unavailableNoLink = Copy(
        "این اشتراک هنوز لینک اتصال ندارد. کمی بعد به‌روزرسانی کنید یا از پشتیبانی بپرسید.",
        "This subscription has no connection link yet. Refresh in a while, or ask support.",
    )
    /**
     * One sentence covers both the disabled and the missing reasons, for when they can't be told
     * apart per subscription.
     */
    val unavailableSub = Copy(
        "این اشتراک‌ها غیرفعال شده‌اند یا دیگر روی سرور نیستند. از بخش راهنما کمک بگیرید.",
        "These subscriptions are turned off or no longer on the server. Help can sort it out.",
    )

    /** "How to connect" options: automatic pick or a specific route. */
    val howToConnect = Copy("نحوهٔ اتصال", "How to connect")
    val howToConnectSub = Copy("روی هر گزینه کلیک کنید تا وصل شوید.", "Click an option to connect.")
    /**
     * This is paired with automaticSub. The automatic option picks within the chosen country, not
     * across countries like Smart choice.
     */
    val automatic = Copy("خودکار (پیشنهادی)", "Automatic (recommended)")
    val automaticSub = Copy("بهترین مسیر این کشور را خودمان انتخاب می‌کنیم.", "We pick this country's best route for you.")

    /** Per-route name line. */
    val routeNumber = Copy("مسیر {n}", "Route {n}")

    /** The subscription a route comes from. */
    val routeSource = Copy("از {name}", "From {name}")

    /** Rank chip for the best route. */
    val best = Copy("بهترین", "Best")

    /** Route lane labels. */
    val laneDirect = Copy("مستقیم", "Direct")
    val laneVip = Copy("ویژه", "VIP")
    val laneCloud = Copy("ابری", "Cloud")
    val laneBackup = Copy("پشتیبان", "Backup")

    /** Label for a route without a known lane. */
    val laneOther = Copy("عادی", "Standard")

    /** Explanation of the route lanes. */
    val lanesTitle = Copy("مسیرها چه فرقی دارند؟", "How the routes differ")
    val laneDirectInfo = Copy(
        "کوتاه‌ترین راه؛ وقتی اینترنت محدود نیست، از همه سریع‌تر است.",
        "The shortest way out; the fastest when your network is open.",
    )
    val laneVipInfo = Copy(
        "مسیر اختصاصی با ظرفیت بیشتر برای ساعت‌های شلوغ.",
        "A dedicated route with more room at busy hours.",
    )
    val laneCloudInfo = Copy(
        "از شبکهٔ ابری عبور می‌کند؛ وقتی مسیرهای دیگر مسدودند هم کار می‌کند.",
        "Travels through a cloud network; works when other routes are blocked.",
    )
    val laneBackupInfo = Copy(
        "آخرین گزینه، برای وقتی که بقیه جواب نمی‌دهند.",
        "The last resort when nothing else answers.",
    )
    /**
     * This explains laneOther, the label for a route whose lane isn't one of the four named ones.
     */
    val laneOtherInfo = Copy(
        "مسیر معمولی این کشور.",
        "This country's regular route.",
    )

    /** A chosen location that can't be reached from the current network. */
    val unreachableTitle = Copy("{name} با اینترنت فعلی شما در دسترس نیست", "{name} isn't reachable from your network")
    val unreachableSub = Copy(
        "انتخاب هوشمند معمولاً راه دیگری پیدا می‌کند.",
        "Smart choice usually finds another way.",
    )

    /** Recovery actions for an unreachable location. */
    val trySmart = Copy("استفاده از انتخاب هوشمند", "Try Smart choice")
    val pickAnother = Copy("انتخاب مکان دیگر", "Pick another location")
    /** The selected country is no longer in the list. */
    val countryGone = Copy("این کشور دیگر در فهرست نیست", "This country isn't in your list any more")
    val countryGoneSub = Copy(
        "اشتراک‌ها را به‌روز کنید یا کشور دیگری انتخاب کنید.",
        "Refresh your subscriptions or pick another country.",
    )
    val backToLocations = Copy("بازگشت به مکان‌ها", "Back to locations")
    val updateSubscriptions = Copy("به‌روزرسانی اشتراک‌ها", "Update subscriptions")
    val updatingSubscriptions = Copy("در حال به‌روزرسانی اشتراک‌ها…", "Updating subscriptions…")
    /**
     * This is the title of the route test panel. testSpeedAction is the button that opens it.
     */
    val speedTest = Copy("تست مسیرها", "Test routes")

    /** What the route test does. */
    val speedTestSub = Copy(
        "پینگ یا سرعت واقعی همهٔ مسیرها را روی اینترنت فعلی شما می‌سنجیم تا بهترین را پیدا کنیم.",
        "We measure every route's ping or real speed on this network to find the best one.",
    )
    /** The two kinds of test. */
    val pingTest = Copy("تست پینگ", "Ping test")
    val realSpeedTest = Copy("تست سرعت واقعی", "Real speed test")

    /** Each test's cost in time and data. */
    val pingTestNote = Copy("چند ثانیه، تقریباً بدون مصرف اینترنت", "A few seconds, almost no data")
    val realSpeedTestNote = Copy("از هر مسیر کمی دانلود می‌کند", "Downloads a little through each route")
    /** How many routes and countries the test covers. */
    val speedTestScope = Copy(
        "مسیرها: {routes}، کشورها: {countries}",
        "Routes: {routes} · Countries: {countries}",
    )

    /** Warning shown on a metered network. */
    val meteredTitle = Copy("با اینترنت حجمی وصل هستید", "You're on a metered connection")
    val meteredSub = Copy(
        "تست سرعت واقعی کمی از حجم اینترنت شما مصرف می‌کند؛ تست پینگ تقریباً هیچ.",
        "The real speed test uses a little of your data allowance; the ping test almost none.",
    )

    /** Explains why the test can't run while connected. */
    val speedTestBlocked = Copy("برای تست مسیرها، اول VPN را قطع کنید.", "Disconnect first to test the routes.")
    /**
     * The English and Persian give the reason differently. Both say the test must run with the VPN
     * off.
     */
    val speedTestBlockedSub = Copy(
        "تست باید بدون VPN انجام شود تا نتیجه درست باشد.",
        "The test runs outside the tunnel so the results are honest.",
    )
    val disconnect = Copy("قطع اتصال", "Disconnect")

    /** Running-test status. */
    val speedTesting = Copy("در حال تست سرعت…", "Testing speed…")
    val pingTesting = Copy("در حال تست پینگ…", "Testing ping…")

    /** Per-row test states. */
    val rowWaiting = Copy("در صف", "Waiting")
    val rowTesting = Copy("در حال تست", "Testing")
    /**
     * The English reads "Not tested", not an unreachable wording. It marks a row the test never
     * got to, as in timedOut.
     */
    val rowNotReached = Copy("تست نشد", "Not tested")
    val rowReachable = Copy("در دسترس", "Reachable")

    /** Test winners and the actions to connect to them. */
    val fastest = Copy("سریع‌ترین", "Fastest")
    /**
     * The fastest result belongs to the real speed test and the lowest ping to the ping test. Each
     * connect action names its winner through {name}.
     */
    val connectFastest = Copy("اتصال به سریع‌ترین: {name}", "Connect to the fastest: {name}")
    val lowestPing = Copy("کم‌پینگ‌ترین", "Lowest ping")
    val connectLowestPing = Copy("اتصال به کم‌پینگ‌ترین: {name}", "Connect to the lowest ping: {name}")

    /** The test stopped at its time limit. */
    val timedOut = Copy(
        "زمان تست تمام شد؛ نتیجهٔ مسیرهایی را که تست شدند می‌بینید.",
        "The test hit its time limit; here are the routes it reached.",
    )

    /** Summary of how many tested countries answered. */
    val doneSummary = Copy("{reachable} از {total} کشور جواب داد", "{reachable} of {total} countries answered")

    /** The test finished but no route answered. */
    val noneReachableTitle = Copy("هیچ مسیری جواب نداد", "No route answered")
    /**
     * This is paired with noneReachableTitle. It suggests retrying later rather than any specific
     * route.
     */
    val noneReachableSub = Copy(
        "شاید اینترنت شما محدود شده باشد؛ کمی بعد دوباره تست کنید.",
        "Your network may be restricted; test again in a little while.",
    )
}
