/*
 * Holds the fixed Persian and English wording for the desktop shell as read-only values on one
 * object. Each value is a Copy built from a Persian string followed by its English counterpart.
 * Some values splice in the brand names through string templates, which are filled in once, when
 * the object is first used. One value goes through byBot, which is given two alternative Copy
 * pairs.
 */
package com.veldario.vpn.desktop.ui

import com.veldario.vpn.brand.brandEn
import com.veldario.vpn.brand.brandFa
import com.veldario.vpn.brand.byBot
import com.veldario.vpn.ui.copy.Copy

/**
 * Copy of the desktop-only shell: the window chrome, the tray menu, the
 * navigation that has no phone counterpart, and the features that only exist
 * on a computer.
 */
internal object DesktopCopy {

    // ── Navigation ───────────────────────────────────────────────────────

    val sectionSettings = Copy("تنظیمات", "Settings")
    val sectionHelp = Copy("راهنما", "Help")

    /**
     * These two labels name opposite actions on the same sidebar, so a change to one's wording
     * should be matched in the other.
     */
    val collapseSidebar = Copy("جمع کردن منو", "Collapse the menu")
    val expandSidebar = Copy("باز کردن منو", "Expand the menu")

    // ── Window and tray ──────────────────────────────────────────────────

    val windowTitle = Copy(brandFa, brandEn)

    /**
     * The brand name is spliced into both languages here and in keepsRunningTitle. Persian puts it
     * after the verb, and English puts it after "Open".
     */
    val trayOpen = Copy("باز کردن $brandFa", "Open $brandEn")
    val trayConnect = Copy("اتصال", "Connect")
    val trayDisconnect = Copy("قطع اتصال", "Disconnect")
    /**
     * This is kept apart from trayDisconnect because, by its English text, it cancels an attempt
     * that is still connecting rather than ending a live connection.
     */
    val trayCancel = Copy("لغو اتصال", "Cancel connecting")
    val trayLocations = Copy("مکان‌ها", "Locations")
    val traySmart = Copy("انتخاب هوشمند", "Smart choice")
    val trayQuit = Copy("خروج کامل", "Quit")
    /**
     * This is the quit label for when a connection is up. Its text says that quitting also
     * disconnects, unlike the plain trayQuit wording.
     */
    val trayQuitConnected = Copy("قطع اتصال و خروج", "Disconnect and quit")

    val keepsRunningTitle = Copy("$brandFa همچنان کار می‌کند", "$brandEn is still running")
    /**
     * Each half is joined with +, and every fragment except the last ends in a space so the joined
     * sentence reads correctly. Keep that trailing space when rewording.
     */
    val keepsRunningBody = Copy(
        "برنامه در کنار ساعت ویندوز باز می‌ماند و اتصالتان برقرار است. برای " +
            "خروج کامل، از منوی آن «خروج کامل» را انتخاب کنید.",
        "It stays next to the Windows clock and keeps your connection. " +
            "Choose Quit from its menu to close it completely.",
    )

    val gateTagline = Copy(
        "اینترنت آزاد، حالا روی ویندوز",
        "The open internet, now on Windows",
    )

    // ── Content and feedback ─────────────────────────────────────────────

    val back = Copy("بازگشت", "Back")

    val notifications = Copy("اعلان‌ها", "Notifications")

    val connectionReport = Copy("گزارش اتصال", "Connection report")

    /**
     * The Persian line keeps the Latin key names Ctrl+K and Ctrl+V so both languages name the same
     * keys. This text only describes the shortcuts and does not bind them.
     */
    val shortcutsHint = Copy(
        "میان‌بر: فاصله برای اتصال · Ctrl+K جستجوی مکان · Ctrl+V افزودن لینک",
        "Shortcuts: Space to connect · Ctrl+K search locations · " +
            "Ctrl+V add a link",
    )

    val chooseCountry = Copy("یک کشور را انتخاب کنید", "Choose a country")
    val chooseCountryHint = Copy(
        "جزئیات مسیرها، سرعت و اتصال هر کشور اینجا دیده می‌شود.",
        "Its routes, speed and connect button show up here.",
    )
    val chooseSubscription = Copy("یک اشتراک را انتخاب کنید", "Choose a subscription")

    val panelLocation = Copy("مکان", "Location")
    val panelLive = Copy("اتصال زنده", "Live connection")
    val panelService = Copy("اشتراک شما", "Your subscription")
    val panelQuickSwitch = Copy("تعویض سریع", "Quick switch")

    val change = Copy("تغییر", "Change")
    val downloadLabel = Copy("دریافت", "Download")
    val uploadLabel = Copy("ارسال", "Upload")
    val pingLabel = Copy("پینگ", "Ping")

    val sessionData = Copy("مصرف این اتصال", "This session")
    /**
     * This is the placeholder for the live panel before any connection has produced numbers.
     */
    val noLiveYet = Copy("اعداد زنده بعد از اتصال اینجا می‌آیند.", "Live numbers appear here once you connect.")
    val openAccount = Copy("مدیریت اشتراک", "Manage subscription")

    // ── Adding a link by image ───────────────────────────────────────────

    val dropTitle = Copy("لینک یا تصویر کیوآر را اینجا رها کنید", "Drop a link or a QR image here")
    val dropBody = Copy(
        "لینک اشتراک اضافه می‌شود و پیش از افزودن بررسی می‌کنیم.",
        "We check the subscription before it is added.",
    )
    /**
     * This message covers the case where both sources failed, the screen and the clipboard. It
     * points the user to the Windows screenshot shortcut as the way to get an image.
     */
    val clipboardNoImage = Copy(
        "صفحه خوانده نشد و تصویری در کلیپ‌بورد نیست. با Win+Shift+S از کد کیوآر " +
            "عکس بگیرید و دوباره امتحان کنید.",
        "The screen could not be read and there is no image on the clipboard. " +
            "Take a screenshot of the QR code with Win+Shift+S and try again.",
    )
    val pickReceiptTitle = Copy("انتخاب تصویر رسید", "Choose the receipt image")

    /** Picks the wording for the link-copied notice according to the bot. */
    val linkCopied = byBot(
        Copy(
            "لینک کپی شد؛ آن را در تلگرام یا هر جای دیگر بچسبانید.",
            "Link copied; paste it into Telegram or anywhere else.",
        ),
        Copy(
            "لینک کپی شد؛ آن را هر جا که لازم است بچسبانید.",
            "Link copied; paste it wherever you need it.",
        ),
    )

    // ── Showing your own QR code ─────────────────────────────────────────

    val pickQrTitle = Copy("انتخاب تصویر کد کیوآر", "Choose a QR code image")
    val saveQrTitle = Copy("ذخیرهٔ کیوآر به‌صورت تصویر", "Save the QR code as a picture")
    val qrSaved = Copy("تصویر کیوآر ذخیره شد", "QR picture saved")
    /**
     * The message asks the user to pick another place, so it fits a failure tied to the chosen
     * save location.
     */
    val qrSaveFailed = Copy(
        "تصویر ذخیره نشد؛ جای دیگری را انتخاب کنید.",
        "The picture could not be saved; choose another place.",
    )

    // ── Settings ─────────────────────────────────────────────────────────

    val settingsGeneral = Copy("عمومی", "General")
    val settingsConnection = Copy("اتصال", "Connection")
    val settingsAdvanced = Copy("پیشرفته", "Advanced")
    val settingsAbout = Copy("درباره", "About")

    val startWithWindows = Copy("اجرا همراه ویندوز", "Start with Windows")
    val startWithWindowsHint = Copy(
        "بعد از ورود به ویندوز، برنامه بی‌صدا کنار ساعت باز می‌شود.",
        "Opens quietly next to the clock when you sign in to Windows.",
    )
    val connectOnStart = Copy("اتصال خودکار هنگام اجرا", "Connect when it starts")
    val connectOnStartHint = Copy(
        "دوباره به آخرین مکانی که وصل بودید وصل می‌شود.",
        "Reconnects to the location you last used.",
    )
    val closeToTray = Copy(
        "دکمهٔ بستن، برنامه را کنار ساعت نگه دارد",
        "Close button keeps it next to the clock",
    )
    /**
     * The hint explains both states of the closeToTray setting in one sentence per language. Its
     * wording must stay consistent with the closeToTray label above it.
     */
    val closeToTrayHint = Copy(
        "با بستن پنجره اتصال قطع نمی‌شود. خاموش باشد، بستن پنجره برنامه را کامل می‌بندد.",
        "Closing the window keeps you connected. Off: closing the window quits the app.",
    )

    val allowLan = Copy("دسترسی به شبکهٔ محلی", "Allow local network")
    /**
     * The hint says local devices stay reachable even with the kill switch on. It therefore
     * describes this option together with that other setting.
     */
    val allowLanHint = Copy(
        "چاپگر، مودم و دستگاه‌های خانه با کلید قطع اضطراری هم در دسترس می‌مانند.",
        "Printers, the router and home devices stay reachable, even with the kill switch on.",
    )
    val splitTunnelTitle = Copy(
        "برنامه‌هایی که بدون VPN کار کنند",
        "Programs that skip the VPN",
    )
    /**
     * The hint's example of Iranian apps appears in both languages. Programs are chosen through
     * the browseProgram and pickProgramTitle wording below.
     */
    val splitTunnelHint = Copy(
        "برنامه‌های انتخابی مستقیم به اینترنت وصل می‌شوند (مثلاً برنامه‌های ایرانی).",
        "The programs you choose go straight to the internet (for example Iranian apps).",
    )
    val browseProgram = Copy("انتخاب برنامه…", "Choose a program…")
    val pickProgramTitle = Copy("انتخاب برنامه (exe)", "Choose a program (.exe)")

    val notificationsSection = Copy("اعلان‌های ویندوز", "Windows notifications")
    val notifyConnection = Copy("قطع و وصل شدن اتصال", "Connection lost or restored")
    val notifyService = Copy("اشتراک و حساب", "Subscription and account")
    val notifyAnnouncements = Copy("اطلاعیه‌ها", "Announcements")
    val notifyPromo = Copy("پیشنهادها و تخفیف‌ها", "Offers and discounts")
    val notifyUpdates = Copy("به‌روزرسانی برنامه", "App updates")

    val updateAvailable = Copy("نسخهٔ تازه آماده است", "An update is ready")

    val engineMissingTitle = Copy("موتور اتصال در دسترس نیست", "The connection engine is not running")
    /**
     * The English text quotes the service name as brandEn followed by "VPN Engine" in curly
     * quotes, while the Persian names the brand inside a descriptive phrase. A change to either
     * brand value alters both strings.
     */
    val engineMissingBody = Copy(
        "سرویس موتور اتصال $brandFa در ویندوز اجرا نمی‌شود. برنامه را دوباره نصب کنید " +
            "یا رایانه را یک بار راه‌اندازی مجدد کنید.",
        "The “$brandEn VPN Engine” Windows service is not running. " +
            "Reinstall the app or restart the PC once.",
    )

    /**
     * This is only the label. The version value itself is not held here.
     */
    val engineVersion = Copy("نسخهٔ موتور", "Engine version")
}
