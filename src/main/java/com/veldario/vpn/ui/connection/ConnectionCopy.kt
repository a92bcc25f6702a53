/*
 * Turns a ConnectionStatus into a ConnectionCopyEntry of paired Persian and English Copy values.
 * Each entry holds a title, a sentence, a status word and a wing button label, and can also carry
 * primary and secondary CopyActions that tie a label to a ConnectTapAction. `of` branches on the
 * state and hands off to three helpers: connectingSentence builds the Connecting line, while
 * disabled and error cover the Disabled and Error states. Those two fall back to NoServer and
 * Generic when the status has no reason or kind. Action labels are built once and reused, so the
 * wing label and the matching CopyAction share one Copy. allSamples runs every state, reason and
 * kind through `of` to make named preview entries.
 */
package com.veldario.vpn.ui.connection

import com.veldario.vpn.brand.brandEn
import com.veldario.vpn.brand.brandFa
import com.veldario.vpn.brand.byMark
import com.veldario.vpn.ui.copy.Copy

/**
 * The one home for plain-language connection copy, mapped from a [ConnectionStatus].
 */
object ConnectionCopy {

    // Action labels, shared by every entry below.
    private val IdConnect = Copy("اتصال", "Connect")
    /**
     * Each label below is used both as a wing button label and inside CopyActions. A change here
     * shows up in every entry that uses it.
     */
    private val IdDisconnect = Copy("قطع اتصال", "Disconnect")
    private val IdCancel = Copy("لغو", "Cancel")
    private val IdRetry = Copy("تلاش دوباره", "Try again")
    private val IdAddSubscription = Copy("افزودن اشتراک", "Add subscription")
    private val IdChooseLocation = Copy("انتخاب مکان", "Choose a location")
    private val IdOtherLocation = Copy("مکان دیگر", "Another location")
    private val IdRenew = Copy("تمدید", "Renew")
    /**
     * Wording for the Expired and OutOfData secondary action. It is bound to
     * ConnectTapAction.AddSubscription, the same tap action as IdAddSubscription, with different
     * text.
     */
    private val IdAddAnother = Copy("اشتراک دیگر", "Other subscription")
    private val IdHelp = Copy("پشتیبانی", "Get help")
    /**
     * Wherever this label is used, it is paired with ConnectTapAction.OpenHelp, so sending a
     * report goes through the help action.
     */
    private val IdReport = Copy("ارسال گزارش", "Send a report")
    private val IdVpnSettings = Copy("تنظیمات VPN", "VPN settings")
    private val IdNetworkSettings = Copy("تنظیمات شبکه", "Network settings")
    private val IdGetInTelegram = Copy("دریافت از تلگرام", "Get one in Telegram")
    private val IdRefreshAndRetry = Copy("به‌روزرسانی و اتصال", "Refresh and connect")

    // Every action label, built once.
    internal val actions = listOf(IdConnect, IdDisconnect, IdCancel, IdRetry, IdAddSubscription,
        IdChooseLocation, IdOtherLocation, IdRenew, IdAddAnother, IdHelp, IdReport,
        IdVpnSettings, IdNetworkSettings, IdGetInTelegram, IdRefreshAndRetry)

    /**
     * manualRoute changes the text only for Connecting and Choosing, and consentNeeded is read
     * only in the Preparing branch. Entries that set neither primary nor secondary leave those to
     * the ConnectionCopyEntry defaults.
     */
    fun of(status: ConnectionStatus, manualRoute: Boolean = false, consentNeeded: Boolean = true): ConnectionCopyEntry {
        // Prefer the exit country; fall back to the requested one.
        val place = status.countryName
        // If exitCountryName is null, the requested country is used instead. When both are null,
        // the Connected branch falls back to the sentence with no country in it.
        val exit = status.exitCountryName ?: place
        return when (status.state) {
            // byMark picks one of the two wordings, wing or shield. The entry has no CopyAction,
            // so the wing label Connect is the only action offered.
            ConnectionState.Disconnected -> ConnectionCopyEntry(
                title = Copy("آمادهٔ اتصال", "Ready to connect"),
                sentence = byMark(
                    Copy("برای اتصال، روی بال کلیک کنید.", "Click the wing to connect."),
                    Copy("برای اتصال، روی سپر کلیک کنید.", "Click the shield to connect."),
                ),
                statusWord = Copy("آماده", "Ready"),
                wingActionLabel = IdConnect,
            )

            // Cancel is both the wing label and the secondary action, so either control stops the
            // attempt.
            ConnectionState.Connecting -> ConnectionCopyEntry(
                title = Copy("در حال اتصال…", "Connecting…"),
                sentence = connectingSentence(status, manualRoute),
                statusWord = Copy("در حال اتصال", "Connecting"),
                wingActionLabel = IdCancel,
                secondary = CopyAction(IdCancel, ConnectTapAction.Cancel),
            )

            ConnectionState.Preparing -> ConnectionCopyEntry(
                title = Copy("آماده‌سازی اتصال", "Preparing the connection"),
                sentence = if (consentNeeded) Copy("اتصال امن را آماده می‌کنیم.", "Getting the secure tunnel ready.")
                    else Copy("اتصال امن را آماده می‌کنیم.", "Getting the secure tunnel ready."),
                statusWord = Copy("آماده‌سازی", "Preparing"),
                wingActionLabel = IdCancel,
                secondary = CopyAction(IdCancel, ConnectTapAction.Cancel),
            )

            // With a manual route the path is already fixed, so the copy says it is being
            // prepared. Otherwise it says routes are being compared. A known country is put into
            // {country} through with().
            ConnectionState.Choosing -> if (manualRoute) {
                ConnectionCopyEntry(
                    title = Copy("آماده‌سازی مسیر انتخابی", "Preparing your route"),
                    sentence = place?.let { Copy("مسیر انتخابی شما در {country} را آماده می‌کنیم.", "Getting the route you chose in {country} ready.").with("country" to it) }
                        ?: Copy("مسیر انتخابی شما را آماده می‌کنیم.", "Getting the route you chose ready."),
                    statusWord = Copy("آماده‌سازی", "Preparing"),
                    wingActionLabel = IdCancel,
                    secondary = CopyAction(IdCancel, ConnectTapAction.Cancel),
                )
            } else {
                ConnectionCopyEntry(
                    title = Copy("در جستجوی بهترین مسیر", "Finding the best route"),
                    sentence = place?.let { Copy("مسیرهای {country} را مقایسه می‌کنیم.", "Comparing the routes to {country}.").with("country" to it) }
                        ?: Copy("سریع‌ترین مسیر را انتخاب می‌کنیم.", "Picking the fastest route."),
                    statusWord = Copy("انتخاب مسیر", "Choosing"),
                    wingActionLabel = IdCancel,
                    secondary = CopyAction(IdCancel, ConnectTapAction.Cancel),
                )
            }

            // This uses the exit country, not the requested one. For example, if Germany was
            // requested and exitCountryName is Netherlands, the sentence reads "Your traffic
            // leaves via Netherlands."
            ConnectionState.Connected -> ConnectionCopyEntry(
                title = Copy("متصل و امن", "Connected and verified"),
                sentence = exit?.let { Copy("خروجی اینترنت شما {country} است.", "Your traffic leaves via {country}.").with("country" to it) }
                    ?: Copy("اینترنت شما از مسیر امن عبور می‌کند.", "Your traffic leaves through the secure route."),
                statusWord = Copy("متصل", "Connected"),
                wingActionLabel = IdDisconnect,
            )

            // The user is told not to act, but Disconnect stays available on both the wing and the
            // secondary action.
            ConnectionState.Reconnecting -> ConnectionCopyEntry(
                title = Copy("در حال بازیابی اتصال", "Restoring the connection"),
                sentence = Copy("دنبال یک مسیر سالم می‌گردیم؛ لازم نیست کاری کنید.", "Finding a working route; you don't need to do anything."),
                statusWord = Copy("بازیابی", "Restoring"),
                wingActionLabel = IdDisconnect,
                secondary = CopyAction(IdDisconnect, ConnectTapAction.Disconnect),
            )

            // Traffic is held by the kill switch while a working route is found.
            ConnectionState.KillSwitchBlocked -> ConnectionCopyEntry(
                title = Copy("در حال بازیابی اتصال", "Restoring the connection"),
                sentence = Copy("دنبال یک مسیر سالم می‌گردیم؛ تا آن موقع اینترنت برای امنیت شما نگه داشته می‌شود.", "Finding a working route; your traffic is held until then, so nothing leaks."),
                statusWord = Copy("بازیابی · اینترنت نگه داشته شده", "Restoring · traffic held"),
                wingActionLabel = IdDisconnect,
                secondary = CopyAction(IdDisconnect, ConnectTapAction.Disconnect),
            )

            // The wing label here is a progress word, not an action, and the entry has no
            // CopyAction.
            ConnectionState.Disconnecting -> ConnectionCopyEntry(
                title = Copy("در حال قطع اتصال…", "Disconnecting…"),
                sentence = byMark(
                    Copy("یک لحظه صبر کنید.", "Closing the gate."),
                    Copy("یک لحظه صبر کنید.", "One moment."),
                ),
                statusWord = Copy("در حال قطع", "Disconnecting"),
                wingActionLabel = Copy("در حال قطع", "Disconnecting"),
            )

            // The wing label and the primary action both lead to ConnectTapAction.AddSubscription.
            ConnectionState.NeedsSubscription -> ConnectionCopyEntry(
                title = Copy("هنوز اشتراکی ندارید", "No subscription yet"),
                sentence = Copy("برای دیدن سرورها، لینک اشتراک را اضافه کنید.", "Add your subscription link to get servers."),
                statusWord = Copy("بدون اشتراک", "No subscription"),
                wingActionLabel = IdAddSubscription,
                primary = CopyAction(IdAddSubscription, ConnectTapAction.AddSubscription),
            )

            // The title already says Connected while the status word still says Verifying. The
            // wing offers Disconnect, as it does in the Connected state.
            ConnectionState.Verifying -> ConnectionCopyEntry(
                title = Copy("متصل شد", "Connected"),
                sentence = Copy("اتصال برقرار شد؛ خروجی را بررسی می‌کنیم.", "The tunnel is up; checking your exit."),
                statusWord = Copy("در حال بررسی", "Verifying"),
                wingActionLabel = IdDisconnect,
            )

            // Retry is both the wing label and the primary action. The secondary action opens the
            // location picker under the label "Another location."
            ConnectionState.Failed -> ConnectionCopyEntry(
                title = Copy("اتصال برقرار نشد", "Could not connect"),
                sentence = when {
                    // A known country makes the sentence blame reachability of that country. With
                    // no country, it suggests that the network itself may be restricted.
                    place != null -> Copy("{country} با اینترنت فعلی شما در دسترس نیست.", "{country} isn't reachable from your network.")
                        .with("country" to place)
                    else -> Copy(
                        "هیچ مسیری جواب نداد؛ شاید اینترنت شما محدود شده باشد.",
                        "No route answered; your network may be restricted.",
                    )
                },
                statusWord = Copy("وصل نشد", "Not connected"),
                wingActionLabel = IdRetry,
                primary = CopyAction(IdRetry, ConnectTapAction.Retry),
                secondary = CopyAction(IdOtherLocation, ConnectTapAction.ChooseLocation),
            )

            // A Disabled status with no disabledReason is shown as NoServer, the prompt to choose
            // a location.
            ConnectionState.Disabled -> disabled(status.disabledReason ?: DisabledReason.NoServer)

            // An Error status with no errorKind gets the Generic copy.
            ConnectionState.Error -> error(status.errorKind ?: ErrorKind.Generic)
        }
    }

    // The second line while connecting: names the country when known, and the route
    // number when there are several routes to try.
    private fun connectingSentence(status: ConnectionStatus, manualRoute: Boolean): Copy {
        val place = status.countryName
        val attempt = status.routeAttempt
        val total = status.routeTotal
        // A manual route returns early, so masking and the route count are never shown for it.
        if (manualRoute) {
            return place?.let { Copy("اتصال با مسیر انتخابی شما در {country}", "Connecting through the route you chose in {country}").with("country" to it) }
                ?: Copy("اتصال با مسیر انتخابی شما", "Connecting through the route you chose")
        }
        // Lead with route masking when the engine's reason mentions it.
        val masking = status.reason?.contains("masking") == true
        // The checks run from most to least specific: masking with a country, masking alone,
        // country alone, then the generic best-route line.
        val headline = when {
            masking && place != null -> Copy("اتصال به {country} با پوشش مسیر", "Connecting to {country} with route masking").with("country" to place)
            masking -> Copy("اتصال با پوشش مسیر", "Connecting with route masking")
            place != null -> Copy("اتصال به {country}", "Connecting to {country}").with("country" to place)
            else -> Copy("اتصال به بهترین مسیر", "Connecting to the best route")
        }
        // The count is added only when both numbers are present and there is more than one route.
        // For example, attempt 2 of total 4 with Germany gives "Connecting to Germany" plus "route
        // 2 of 4". With total 1, only the headline is returned. attempt is not checked against
        // total.
        return if (attempt != null && total != null && total > 1) {
            headline + Copy("مسیر {n} از {total}", "route {n} of {total}")
                .with("n" to attempt, "total" to total)
        } else headline
    }

    /**
     * Reads only the reason, never the country or route fields. Every reason except Loading sets a
     * primary action.
     */
    private fun disabled(reason: DisabledReason): ConnectionCopyEntry = when (reason) {
        DisabledReason.NoServer -> ConnectionCopyEntry(
            title = Copy("یک مکان انتخاب کنید", "Choose a location"),
            sentence = Copy("سرورهای شما آماده‌اند؛ یکی را انتخاب کنید.", "Your servers are ready; pick one."),
            statusWord = Copy("انتخاب مکان", "Choose a location"),
            wingActionLabel = IdChooseLocation,
            primary = CopyAction(IdChooseLocation, ConnectTapAction.ChooseLocation),
        )
        // Expired and OutOfData share the sentence and both actions: renew first, or add another
        // subscription. Only the title and status word differ.
        DisabledReason.Expired -> ConnectionCopyEntry(
            title = Copy("اشتراک شما تمام شده", "Subscription expired"),
            sentence = Copy("برای ادامه، اشتراک را تمدید کنید.", "Renew to keep connecting."),
            statusWord = Copy("تمام شده", "Expired"),
            wingActionLabel = IdRenew,
            primary = CopyAction(IdRenew, ConnectTapAction.Renew),
            secondary = CopyAction(IdAddAnother, ConnectTapAction.AddSubscription),
        )
        // Same copy and actions as Expired, apart from the title and the status word.
        DisabledReason.OutOfData -> ConnectionCopyEntry(
            title = Copy("حجم اشتراک تمام شده", "You're out of data"),
            sentence = Copy("برای ادامه، اشتراک را تمدید کنید.", "Renew to keep connecting."),
            statusWord = Copy("حجم تمام شده", "Out of data"),
            wingActionLabel = IdRenew,
            primary = CopyAction(IdRenew, ConnectTapAction.Renew),
            secondary = CopyAction(IdAddAnother, ConnectTapAction.AddSubscription),
        )
        // Blocked accounts get only the help action, through ConnectTapAction.OpenHelp.
        DisabledReason.AccountBlocked -> ConnectionCopyEntry(
            title = Copy("حساب شما مسدود است", "Your account is blocked"),
            sentence = Copy("برای رفع مشکل به پشتیبانی پیام بدهید.", "Message support to sort this out."),
            statusWord = Copy("مسدود", "Blocked"),
            wingActionLabel = IdHelp,
            primary = CopyAction(IdHelp, ConnectTapAction.OpenHelp),
        )
        // Loading has no CopyAction. The wing shows a progress phrase instead of an action.
        DisabledReason.Loading -> ConnectionCopyEntry(
            title = Copy("در حال آماده‌سازی…", "Getting your servers ready…"),
            sentence = Copy("یک لحظه صبر کنید؛ سرورهای شما را آماده می‌کنیم.", "One moment while we load your servers."),
            statusWord = Copy("آماده‌سازی", "Getting ready"),
            wingActionLabel = Copy("در حال آماده‌سازی", "Getting ready"),
        )
    }

    /**
     * Reads only the error kind. Each kind sets a primary action, and some also set a secondary
     * one.
     */
    private fun error(kind: ErrorKind): ConnectionCopyEntry = when (kind) {
        // Retry is offered because the permission prompt can be answered again on the next
        // attempt.
        ErrorKind.PermissionDenied -> ConnectionCopyEntry(
            title = Copy("اجازهٔ اتصال داده نشد", "Connection not allowed"),
            sentence = Copy("ویندوز اجازهٔ اتصال را نداد؛ دوباره امتحان کنید.", "Windows didn't allow the connection; try again."),
            statusWord = Copy("نیاز به اجازه", "Needs permission"),
            wingActionLabel = IdRetry,
            primary = CopyAction(IdRetry, ConnectTapAction.Retry),
        )
        // The brand names are set by Kotlin string templates when this Copy is built, not through
        // with() placeholders. The secondary Report label opens help.
        ErrorKind.EngineMissing -> ConnectionCopyEntry(
            title = Copy("موتور اتصال در دسترس نیست", "The connection engine isn't running"),
            sentence = Copy(
                "سرویس موتور اتصال $brandFa در ویندوز اجرا نمی‌شود. برنامه را دوباره نصب کنید یا رایانه را یک بار راه‌اندازی مجدد کنید.",
                "The $brandEn VPN Engine service isn't running. Reinstall the app or restart the PC once.",
            ),
            statusWord = Copy("بدون موتور", "No engine"),
            wingActionLabel = IdRetry,
            primary = CopyAction(IdRetry, ConnectTapAction.Retry),
            secondary = CopyAction(IdReport, ConnectTapAction.OpenHelp),
        )
        // The primary action opens the system network settings, not a retry.
        ErrorKind.Offline -> ConnectionCopyEntry(
            title = Copy("رایانه به اینترنت وصل نیست", "Your PC is offline"),
            sentence = Copy("وای‌فای یا کابل شبکه را بررسی کنید؛ وقتی اینترنت برگشت، ادامه می‌دهیم.", "Check Wi-Fi or the network cable; we'll continue when it's back."),
            statusWord = Copy("بدون اینترنت", "Offline"),
            wingActionLabel = IdNetworkSettings,
            primary = CopyAction(IdNetworkSettings, ConnectTapAction.OpenNetworkSettings),
        )
        // The primary action opens the system VPN settings, where the other always-on VPN can be
        // turned off.
        ErrorKind.AlwaysOnVpn -> ConnectionCopyEntry(
            title = Copy("یک VPN دیگر روی «همیشه روشن» است", "Another VPN is always on"),
            sentence = Copy("آن را در تنظیمات VPN ویندوز خاموش کنید.", "Turn it off in Windows VPN settings."),
            statusWord = Copy("VPN دیگر", "Other VPN"),
            wingActionLabel = IdVpnSettings,
            primary = CopyAction(IdVpnSettings, ConnectTapAction.OpenVpnSettings),
        )
        ErrorKind.SubscriptionRejected -> ConnectionCopyEntry(
            title = Copy("اشتراک پذیرفته نشد", "Your subscription wasn't accepted"),
            sentence = Copy("اشتراک را به‌روز می‌کنیم و دوباره وصل می‌شویم.", "We'll refresh your subscription and connect again."),
            statusWord = Copy("نیاز به به‌روزرسانی", "Needs a refresh"),
            // Refresh and reconnect first; renewing is the fallback.
            wingActionLabel = IdRefreshAndRetry,
            primary = CopyAction(IdRefreshAndRetry, ConnectTapAction.RefreshAndRetry),
            secondary = CopyAction(IdRenew, ConnectTapAction.Renew),
        )
        // Retry is primary, and a report through OpenHelp is the secondary action.
        ErrorKind.Generic -> ConnectionCopyEntry(
            title = Copy("مشکلی پیش آمد", "Something went wrong"),
            sentence = Copy("دوباره امتحان کنید؛ اگر تکرار شد، گزارش بفرستید.", "Try again; if it keeps happening, send a report."),
            statusWord = Copy("نیاز به بررسی", "Needs attention"),
            wingActionLabel = IdRetry,
            primary = CopyAction(IdRetry, ConnectTapAction.Retry),
            secondary = CopyAction(IdReport, ConnectTapAction.OpenHelp),
        )
    }

    /** Sample entries for every state, disabled reason and error kind. */
    fun allSamples(sampleCountry: Copy = Copy("آلمان", "Germany")): List<Pair<String, ConnectionCopyEntry>> =
        buildList {
            // Disabled and Error expand into one sample per reason or kind, because disabled and
            // error ignore every other field. All other states get four variants.
            ConnectionState.entries.forEach { s ->
                when (s) {
                    // Keys look like "Disabled." followed by the reason's string form, and each
                    // key maps to that reason's entry.
                    ConnectionState.Disabled -> DisabledReason.entries.forEach { r ->
                        add("Disabled." + r to of(ConnectionStatus(state = s, disabledReason = r)))
                    }
                    // Keys look like "Error." followed by the kind's string form, with one entry
                    // for each ErrorKind.
                    ConnectionState.Error -> ErrorKind.entries.forEach { k ->
                        add("Error." + k to of(ConnectionStatus(state = s, errorKind = k)))
                    }
                    else -> {
                        // The plain variant has no country, so each branch shows its country-free
                        // wording.
                        add(s.name to of(ConnectionStatus(state = s)))
                        // The country sample also sets route 2 of 4, so the Connecting entry shows
                        // both the country and the route count. Failed shows the country sentence.
                        add(s.name + "+country" to of(ConnectionStatus(state = s, countryCode = "DE", countryName = sampleCountry, routeAttempt = 2, routeTotal = 4)))
                        // The manual variants pass consentNeeded = false. Outside Connecting and
                        // Choosing, these flags do not change the text.
                        add(s.name + "+manual" to of(ConnectionStatus(state = s), manualRoute = true, consentNeeded = false))
                        // No route numbers are set here. Connecting with a manual route returns
                        // before the count is checked anyway.
                        add(s.name + "+manual+country" to of(ConnectionStatus(state = s, countryCode = "DE", countryName = sampleCountry), manualRoute = true, consentNeeded = false))
                    }
                }
            }
        }
}
