/*
 * Holds the Persian and English text for the Account tab and the screens reached from it. Each
 * entry is a Copy built with the Persian string first and the English one second. All entries are
 * vals of a Kotlin object, so they are built once, when AccountCopy is first used. The brand name
 * templates and the brand-dependent choices in guestMessage, sectionService and helpRowSub are
 * fixed at that moment. Callers fill the braced placeholders by name, since the Persian and
 * English sentences often put them in different places.
 */
package com.veldario.vpn.ui.account

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.brand.brandEn
import com.veldario.vpn.brand.brandFa
import com.veldario.vpn.ui.copy.Copy

/**
 * Words for the Account tab and the screens it opens (subscriptions, notifications,
 * invites, QR export). Placeholders in braces are filled in by the caller.
 */
object AccountCopy {

  // ── Shell ──────────────────────────────────────────────────────────────────────

  val title = Copy("حساب", "Account")

  /** "Signed in to <brand>". */
  val signedIn = Copy("وارد حساب ${brandFa} شده‌اید", "Signed in to $brandEn")

  /**
   * Templates such as $brandFa and $brandEn are expanded when the object initializes, so a brand
   * name that changes afterwards is not reflected in this or any other entry.
   */
  val accountFallbackName = Copy("حساب $brandFa", "$brandEn account")

  /**
   * Heading for someone using the app with a subscription link instead of a signed-in account;
   * guestMessage below supplies its body.
   */
  val guestTitle = Copy("استفاده با لینک اشتراک", "Using a subscription link")

  // Brand branch: a brand with its own account service gets a sign-in call to action,
  // a brand with a Telegram bot points to the bot, and any other brand points to the
  // seller.
  val guestMessage =
      when {
        // Branches are tried in order, so a brand with both veldarioAccount and hasBot set gets
        // the sign-in text, not the bot text. AppBrand.current is read only once, at object
        // initialization.
        AppBrand.current.veldarioAccount ->
            Copy("برای تمدید در برنامه و دعوت از دوستان، وارد حساب شوید.",
                "Sign in to renew in the app and invite friends.")
        AppBrand.current.hasBot ->
            Copy("تمدید و پشتیبانی در ربات تلگرام $brandFa انجام می‌شود.",
                "Renewals and support are in the $brandEn Telegram bot.")
        else ->
            Copy("تمدید اشتراک با فروشنده‌ای است که آن را از او خریده‌اید.",
                "The seller you bought it from renews your subscription.")
      }

  /**
   * Label for the sign-in action that the first guestMessage branch invites.
   */
  val signIn = Copy("ورود", "Sign in")

  // ── Subscription summary (the account) ─────────────────────────────────────────

  val yourService = Copy("اشتراک شما", "Your subscription")

  /**
   * A single line for the same empty state that noServiceTitle and noServiceSub cover as a heading
   * plus hint.
   */
  val noService = Copy("هنوز اشتراکی اضافه نشده است.", "No subscription added yet.")

  val noServiceTitle = Copy("هنوز اشتراکی ندارید", "No subscription yet")

  val noServiceSub =
      Copy(
          "برای دیدن سرورها، لینک اشتراک را اضافه کنید.",
          "Add your subscription link to get servers.")

  val haveAccount = Copy("حساب دارم", "I have an account")

  val timeLeft = Copy("زمان باقی‌مانده", "Time left")

  val dataLeft = Copy("حجم باقی‌مانده", "Data left")

  /**
   * Placed after a remaining amount, so with {total} filled as "50 GB" the English reads "of 50
   * GB".
   */
  val ofTotal = Copy("از {total}", "of {total}")

  /**
   * Stands in for a limit with no cap, whether of time or of data.
   */
  val unlimited = Copy("نامحدود", "Unlimited")

  // Units.
  val unitDays = Copy("روز", "days")

  /**
   * The Persian strings of unitDays and unitDay are identical, as are those of unitHours and
   * unitHour, so choosing singular or plural only changes the English text.
   */
  val unitDay = Copy("روز", "day")

  val unitHours = Copy("ساعت", "hours")

  val unitHour = Copy("ساعت", "hour")

  val unitData = Copy("حجم", "data")

  val statusActive = Copy("فعال", "Active")

  val statusReady = Copy("آماده", "Ready")

  /** For a subscription whose time starts at the first connection. */
  val reservedMessage =
      Copy(
          "زمان این اشتراک از اولین اتصال شما شروع می‌شود؛ برای شروع، فقط وصل شوید.",
          "This subscription's time starts at your first connection; just connect to start it.")

  // Status labels and notes.
  val statusSoon = Copy("رو به پایان", "Ending soon")

  /**
   * Each problem status has a matching title and message below: expired with expiredTitle and
   * expiredMessage, out of data with the outOfData pair, and disabled with the disabled pair.
   */
  val statusExpired = Copy("تمام شده", "Expired")

  val statusOutOfData = Copy("حجم تمام شده", "Out of data")

  val statusDisabled = Copy("غیرفعال", "Disabled")

  val expiredTitle = Copy("اشتراک تمام شده", "Subscription expired")

  val expiredMessage =
      Copy(
          "برای وصل شدن دوباره، همین اشتراک را تمدید کنید.",
          "Renew this subscription to connect again.")

  val outOfDataTitle =
      Copy(
          "حجم اشتراک تمام شده",
          "You're out of data")

  val outOfDataMessage =
      Copy(
          "با تمدید، حجم تازه به همین اشتراک اضافه می‌شود.",
          "Renewing adds fresh data to this same subscription.")

  /**
   * {time} opens the Persian sentence but sits inside the English one, so it must be replaced by
   * name. Filling it with "2 days" gives "Ends in 2 days; renew now."
   */
  val soonTimeMessage =
      Copy("{time} دیگر تمام می‌شود؛ همین حالا تمدید کنید.",
          "Ends in {time}; renew now.")

  /**
   * {data} is the remaining amount and is substituted by name, as with {time} above.
   */
  val soonDataMessage =
      Copy("فقط {data} حجم مانده؛ همین حالا تمدید کنید.",
          "Only {data} of data left; renew now.")

  val disabledTitle = Copy("این اشتراک غیرفعال است", "This subscription is disabled")

  val disabledMessage =
      Copy("برای فعال شدن دوباره، به پشتیبانی پیام بدهید.", "Contact support to turn it back on.")

  val renewalWaiting =
      Copy("اگر پرداخت کرده‌اید، خودکار به‌روز می‌شود", "If you paid, this updates by itself")

  // ── Manage subscriptions ───────────────────────────────────────────────────────

  val manageSubscriptions = Copy("مدیریت اشتراک‌ها", "Manage subscriptions")

  /**
   * The singular forms carry the count 1 written into the text, so a caller uses subscriptionsOne
   * or routesOne for exactly 1 and the Many form, with {count} filled, otherwise. summaryLine then
   * joins the two results: 2 subscriptions and 1 route read "2 subscriptions · 1 route" in
   * English, joined with a Persian comma in Persian.
   */
  val subscriptionsOne = Copy("۱ اشتراک", "1 subscription")

  val subscriptionsMany = Copy("{count} اشتراک", "{count} subscriptions")

  val routesOne = Copy("۱ مسیر", "1 route")

  val routesMany = Copy("{count} مسیر", "{count} routes")

  // ── Groups + rows ──────────────────────────────────────────────────────────────

  // Invites are only named for a brand with its own account service.
  val sectionService =
      if (AppBrand.current.veldarioAccount) Copy("اشتراک و دعوت", "Subscription & invites")
      else Copy("اشتراک", "Subscription")

  val sectionApp = Copy("برنامه", "App")

  /**
   * Subtitle for the subscriptions row; the QR move it mentions uses the Export QR entries further
   * down.
   */
  val subscriptionsRowSub = Copy("افزودن، به‌روزرسانی، انتقال با کد کیوآر", "Add, refresh, move with a QR code")

  /**
   * {count} is the number of unread notifications; notificationsNone covers the case where there
   * are none.
   */
  val notificationsUnread = Copy("{count} اعلان تازه", "{count} new")

  val notificationsNone = Copy("اعلان تازه‌ای ندارید", "You're all caught up")

  val inviteRowSub = Copy("لینک دعوت و پاداش‌ها", "Your invite link and rewards")

  val walletRowSub = Copy("صورت‌حساب‌ها و رسیده‌ها", "Invoices and receipts")

  val settingsRowSub = Copy("اتصال، زبان، سایت‌ها و برنامه‌های ایرانی", "Connection, language, Iranian sites and programs")

  val aboutRowSub = Copy("نسخه، حریم خصوصی و شرایط", "Version, privacy and terms")

  /** Messaging support for a brand with its own account service; a guide otherwise. */
  val helpRowSub =
      if (AppBrand.current.veldarioAccount) Copy("پیام به پشتیبانی و گزارش مشکل", "Message support, report a problem")
      else Copy("راهنما و گزارش مشکل", "Guide, report a problem")

  val more = Copy("بیشتر", "More")

  /**
   * {version} names the version on offer; updateInstall and updateAction label the action that
   * goes with it.
   */
  val updateAvailable = Copy("نسخهٔ {version} آماده است", "Version {version} is available")

  val updateInstall = Copy("نصب نسخهٔ جدید", "Install the new version")

  val updateAction = Copy("به‌روزرسانی", "Update")

  /** The version line; `{version}` is filled in by the caller. */
  val version = Copy("نسخهٔ {version}", "Version {version}")

  // ── Offline + errors ───────────────────────────────────────────────────────────

  val offlineTitle = Copy("رایانه به اینترنت وصل نیست", "Your PC is offline")

  /**
   * Pairs with offlineTitle. loadErrorTitle and loadErrorMessage cover a failed load instead of a
   * missing connection.
   */
  val offlineMessage =
      Copy(
          "شاید اطلاعات حساب قدیمی باشد؛ با وصل شدن اینترنت، خودکار به‌روز می‌شود.",
          "Account info may be out of date; it updates itself when you're back online.")

  val loadErrorTitle = Copy("اطلاعات حساب دریافت نشد", "Couldn't load your account")

  val loadErrorMessage =
      Copy(
          "اینترنت رایانه را بررسی کنید و دوباره تلاش کنید.",
          "Check your PC's internet connection and try again.")

  val blockedTitle = Copy("حساب شما محدود شده", "Your account is restricted")

  // ── Reseller shortcut ──────────────────────────────────────────────────────────

  val reseller = Copy("پنل نمایندگی", "Reseller dashboard")

  val resellerRenewals = Copy("مدیریت تمدید مشتریان", "Manage customer renewals")

  val resellerTestPackage = Copy("دریافت بستهٔ تست", "Get a test package")

  // ── Subscriptions screen ───────────────────────────────────────────────────────

  val inUse = Copy("در حال استفاده", "In use")

  val useThis = Copy("استفاده از این اشتراک", "Use this subscription")

  /**
   * In Persian, {name} sits inside guillemets and in English it stands bare, so the caller always
   * passes the plain name.
   */
  val nowUsing = Copy("از حالا از «{name}» استفاده می‌شود", "Now using {name}")

  val subscriptions = Copy("اشتراک‌ها", "Subscriptions")

  val refreshAll = Copy("به‌روزرسانی همه", "Refresh all")

  val refresh = Copy("به‌روزرسانی", "Refresh")

  val refreshing = Copy("در حال به‌روزرسانی…", "Refreshing…")

  /** `{ago}` is a relative time phrase. */
  val updatedAgo = Copy("{ago} به‌روز شد", "Updated {ago}")

  /** A subscription with no name gets a number. */
  val subscriptionNumber = Copy("اشتراک {n}", "Subscription {n}")

  val exportQr = Copy("کد کیوآر", "QR code")

  val remove = Copy("حذف", "Remove")

  /**
   * removeNamed, removeInUseTitle and removed add their own quotation marks around {name}: curly
   * quotes in English and guillemets in Persian.
   */
  val removeNamed = Copy("حذف «{name}»", "Remove “{name}”")

  val renewShort = Copy("تمدید", "Renew")

  /** `{subscriptions}` / `{routes}` join two counts already written out. */
  val summaryLine = Copy("{subscriptions}، {routes}", "{subscriptions} · {routes}")

  val removed = Copy("«{name}» حذف شد", "“{name}” removed")

  // Removing the subscription in use: the connection moves to another subscription,
  // the VPN disconnects, or nothing is connected yet.

  val removeInUseTitle = Copy("«{name}» حذف شود؟", "Remove “{name}”?")

  /**
   * Of the three removal texts only this one takes a placeholder, {country}, naming where the
   * moved connection goes. removeInUseDisconnect and removeInUseIdle have none, and all three
   * share removeInUseTitle.
   */
  val removeInUseSwitch =
      Copy(
          "الان با همین اشتراک وصل هستید. اگر حذفش کنید، اتصال {country} به اشتراک دیگرتان منتقل می‌شود و لینک از این رایانه پاک می‌شود.",
          "You're connected through this subscription. Removing it moves the connection to {country} on your other subscription and deletes the link from this PC.")

  val removeInUseDisconnect =
      Copy(
          "الان با همین اشتراک وصل هستید. اگر حذفش کنید، VPN قطع می‌شود و لینک از این رایانه پاک می‌شود.",
          "You're connected through this subscription. Removing it disconnects the VPN and deletes the link from this PC.")

  /**
   * Idle case: the subscription is the current choice but no connection is up, so nothing is moved
   * or dropped, only the link deleted.
   */
  val removeInUseIdle =
      Copy(
          "این اشتراک انتخاب فعلی شماست. اگر حذفش کنید، لینک از این رایانه پاک می‌شود و دفعهٔ بعد با اشتراک دیگری وصل می‌شوید.",
          "This is the subscription you connect with. Removing it deletes the link from this PC; next time you'll connect with another one.")

  /** Undoes a removal. */
  val undo = Copy("برگرداندن", "Undo")

  val renewToUse = Copy("برای استفادهٔ دوباره تمدید کنید", "Renew to use it again")

  val onThisPhone = Copy("روی این رایانه", "On this PC")

  // ── Export QR ──────────────────────────────────────────────────────────────────

  val qrTitle = Copy("انتقال به گوشی", "Move to your phone")

  /**
   * The brand name templates make these steps name the current brand in both languages.
   */
  val qrMessage =
      Copy(
          "در گوشی‌تان، $brandFa را باز کنید؛ «افزودن اشتراک» و بعد «اسکن کیوآر» را بزنید.",
          "On your phone, open $brandEn, tap “Add subscription”, then “Scan QR”.")

  /**
   * States that holding the code is enough to use the subscription, so the text asks that it be
   * scanned only on the user's own phone.
   */
  val qrWarning =
      Copy(
          "هر کس این کد را داشته باشد، می‌تواند از اشتراک شما استفاده کند؛ آن را فقط با گوشی خودتان اسکن کنید.",
          "Anyone with this code can use your subscription; keep it to your own phones.")

  /** `{name}` is the subscription's name. */
  val qrDescription = Copy("کد کیوآر اشتراک «{name}»", "QR code of “{name}”")

  val copyLink = Copy("کپی لینک", "Copy link")

  val shareLink = Copy("ارسال لینک", "Share link")

  val saveQr = Copy("ذخیره به‌صورت تصویر", "Save as picture")

  /**
   * Confirmation text for the copyLink action.
   */
  val linkCopied = Copy("کپی شد", "Copied")

  // ── Notifications ──────────────────────────────────────────────────────────────

  val sectionNew = Copy("جدید", "New")

  /**
   * sectionNew and sectionEarlier split the notification list; noNotifications and
   * noNotificationsSub take its place when the list is empty.
   */
  val sectionEarlier = Copy("قدیمی‌تر", "Earlier")

  val noNotifications = Copy("اعلانی ندارید", "No notifications")

  /**
   * The Persian text names the brand through $brandFa, while the English text does not use a brand
   * template.
   */
  val noNotificationsSub = Copy("خبرهای مهم $brandFa را اینجا می‌بینید.", "Important service news shows up here.")

  /** Shown when a notification is no longer available. */
  val notificationMissing = Copy("این اعلان دیگر در دسترس نیست", "This notification is no longer available")

  /** Generic name for a notification. */
  val notification = Copy("اعلان", "Notification")

  /**
   * markAllRead acts on the whole list, while unreadLabel marks a single unread item.
   */
  val markAllRead = Copy("همه را خواندم", "Mark all as read")

  val unreadLabel = Copy("خوانده‌نشده", "Unread")

  /** Opens a notification's link. */
  val open = Copy("باز کردن", "Open")

  val renewThis = Copy("تمدید این اشتراک", "Renew this subscription")

  val seeSubscriptions = Copy("دیدن اشتراک‌ها", "See subscriptions")

  // Kind labels.
  val kindService = Copy("اشتراک", "Service")

  /**
   * The kind labels name what a notification is about; kindGeneral, with its existing comment
   * below, falls back to the brand name in each language.
   */
  val kindPayment = Copy("پرداخت", "Payment")

  val kindSupport = Copy("پشتیبانی", "Support")

  val kindAccount = Copy("حساب", "Account")

  val kindInvite = Copy("دعوت", "Invites")

  val kindNews = Copy("خبر", "News")

  /** Shown when a notification does not say what it is about. */
  val kindGeneral = Copy(brandFa, brandEn)

  // ── Invites ────────────────────────────────────────────────────────────────────

  val inviteHeadline = Copy("دوستانتان را به $brandFa دعوت کنید", "Invite your friends to $brandEn")

  val inviteMessage =
      Copy(
          "لینک دعوت خودتان را بفرستید؛ وقتی دوستتان با آن اشتراک بخرد، پاداش به حساب شما اضافه می‌شود.",
          "Send your own link; when a friend buys a subscription, a reward is added to your account.")

  val yourLink = Copy("لینک دعوت شما", "Your invite link")

  /**
   * successfulInvites and pendingRewards label two counters on the invite screen. toman wraps
   * {amount} in the currency word, which follows the number in both languages.
   */
  val successfulInvites = Copy("دعوت موفق", "Successful invites")

  val pendingRewards = Copy("پاداش در انتظار", "Pending rewards")

  val howItWorks = Copy("چطور کار می‌کند", "How it works")

  /**
   * The step number is part of each name; the three steps sit under howItWorks in that order.
   */
  val inviteStep1 = Copy("لینک را برای دوستتان بفرستید", "Send your link to a friend")

  val inviteStep2 = Copy("دوستتان با همین لینک اشتراک می‌خرد", "Your friend buys a subscription through it")

  val inviteStep3 = Copy("بعد از تأیید خرید، پاداش به حساب شما اضافه می‌شود", "Once confirmed, the reward lands in your account")

  val toman = Copy("{amount} تومان", "{amount} toman")

  val shareInvite = Copy("ارسال دعوت", "Share invite")

  /**
   * Text for sharing an invite; like every brand template here, it is fixed when the object first
   * initializes.
   */
  val shareInviteText = Copy("با ${brandFa}، اینترنت آزاد را امتحان کن", "Try a free internet with $brandEn")

  /**
   * Covers the case where no invite link exists yet. Its message asks for sign-in, matching the
   * first guestMessage branch.
   */
  val inviteUnavailableTitle = Copy("لینک دعوت هنوز آماده نیست", "Your invite link isn't ready yet")

  val inviteUnavailableMessage =
      Copy("بعد از ورود به حساب ${brandFa}، لینک دعوت شما اینجا نمایش داده می‌شود.",
          "Sign in to your $brandEn account and your invite link shows up here.")
}
