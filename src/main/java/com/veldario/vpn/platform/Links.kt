package com.veldario.vpn.platform

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.awt.Desktop
import java.io.File
import java.net.URI
import java.util.Locale

/**
 * Single owner of all outbound / deep-link opening.
 * Pure policy seams ([routeFor], [telegramPlan], [isSystemSettingsUri]) decide; the `open` /
 * `openSystemSettings` / `openShareLink` effects call through. Links in this app's own scheme
 * ([ownScheme]) are handled **internally** by the registered [internalHandler] — they are never
 * handed to the OS, so this file never claims them as an external target.
 *
 * Windows association reads use JNA [Advapi32Util] with benign defaults (missing key ⇒ null/false).
 */
object Links {

    /** How a URI is routed by [open]. */
    internal enum class Route {
        /** The app's own scheme — handled in-app by [internalHandler]; the OS is never involved. */
        Internal,

        /** https/http, or `tg://` — shell-opened via [openExternal]. */
        External,

        /** Null, blank, or an unhandled custom scheme (`telegram://`, `ftp://`, …) — ignored. */
        Refused,
    }

    /** Handles own-scheme URIs in-app. Returns true if it consumed the link. null ⇒ the link is not opened. */
    @Volatile
    var internalHandler: ((String) -> Boolean)? = null

    /** This app's own URI scheme. */
    @Volatile
    var ownScheme: String = "veldario"

    // Web schemes are shell-opened. Custom app schemes are allowlisted, NOT passthrough: an unbounded
    // scheme (`file:`, `javascript:`, a UNC/scripted-file path) would reach the OS handler.
    // Anything we don't explicitly route is [Route.Refused] (only `tg` is allowed).
    private val WEB_SCHEMES = setOf("https", "http")
    private val BROWSER_EXES = listOf(
        "chrome.exe", "msedge.exe", "firefox.exe", "opera.exe",
        "launcher.exe", "brave.exe", "vivaldi.exe", "browser.exe", "iexplore.exe",
    )
    private const val TELEGRAM_SCHEME = "tg"
    private const val SETTINGS_SCHEME = "ms-settings"
    private val SETTINGS_PAGES = setOf("network-vpn", "network-status", "notifications")
    // Scheme→client handling is a registered Windows association; others are no-ops.
    private val SHARE_SCHEMES = setOf("vless", "vmess", "trojan", "ss", "hysteria2", "hy2", "tuic")

    /** Pure routing policy — branches on the URI scheme only. */
    internal fun routeFor(uri: String, ownScheme: String = Links.ownScheme): Route = when (schemeOf(uri)) {
        null -> Route.Refused
        // Own scheme is matched before the web and tg branches, so setting ownScheme to "https" or
        // "tg" would send those links in-app instead of to the OS.
        ownScheme.lowercase() -> Route.Internal
        in WEB_SCHEMES, TELEGRAM_SCHEME -> Route.External
        else -> Route.Refused
    }

    /**
     * Route [uri] by scheme: own scheme → in-app [internalHandler]; https/http/`tg://` →
     * OS [openExternal]; anything else (`telegram://`, `ftp://`, …) → ignored, never shell-opened.
     */
    fun open(uri: String): Boolean {
        val trimmed = uri.trim()
        return when (routeFor(trimmed)) {
            // A missing handler, or one that declines the link, gives false.
            Route.Internal -> internalHandler?.invoke(trimmed) ?: false
            Route.External -> openExternal(trimmed)
            Route.Refused -> false
        }
    }

    /** Open an external `https`/`http`/`tg` link. Other schemes are refused, not shell-opened. */
    fun openExternal(uri: String): Boolean {
        val parsed = parse(uri) ?: return false
        // This is public and may be called without routeFor, so it repeats the scheme check
        // itself.
        return when (parsed.scheme.lowercase()) {
            in WEB_SCHEMES -> shellOpen(parsed)
            TELEGRAM_SCHEME -> openTelegram(parsed)
            else -> false // never shell-open an unhandled/custom scheme
        }
    }

    private fun openTelegram(parsed: java.net.URI): Boolean {
        // Off Windows, returns before any registry access.
        if (!OsInfo.isWindows) return false
        return when (val plan = telegramPlan(registryDefault("tg\\shell\\open\\command"), telegramExe(), storeTelegramRegistered())) {
            TelegramPlan.Shell, TelegramPlan.Store -> shellOpen(parsed) // shell correctly routes an AppX tg: URI
            is TelegramPlan.Exe -> runCatching { ProcessBuilder(plan.path, "--", parsed.toString()).start() }.isSuccess
            TelegramPlan.None -> false // no reachable client — never claim success
        }
    }

    /**
     * Pure branch of `tg://` open. [registeredCommand] = the `HKCR\tg\…\command`
     * value; [telegramExe] = a found Telegram.exe; [storeApp] = a Microsoft-Store Telegram
     * registration. A non-browser, non-blank registered command is authoritative and always wins.
     */
    internal fun telegramPlan(registeredCommand: String?, telegramExe: String?, storeApp: Boolean): TelegramPlan {
        val command = registeredCommand?.trim().orEmpty()
        // Substring test: a command such as `"...\chrome.exe" --single-argument %1` counts as a
        // browser and falls through to the exe or Store checks; "browser.exe" also matches any
        // name ending in it.
        val commandIsAuthoritative = command.isNotEmpty() && BROWSER_EXES.none { command.contains(it, ignoreCase = true) }
        return when {
            commandIsAuthoritative -> TelegramPlan.Shell
            telegramExe != null -> TelegramPlan.Exe(telegramExe)
            storeApp -> TelegramPlan.Store
            else -> TelegramPlan.None
        }
    }

    private fun telegramExe(): String? {
        val roots = listOfNotNull(
            System.getenv("APPDATA")?.let { "$it\\Telegram Desktop" },
            System.getenv("LOCALAPPDATA")?.let { "$it\\Programs\\Telegram Desktop" },
            System.getenv("ProgramFiles")?.let { "$it\\Telegram Desktop" },
            System.getenv("ProgramFiles(x86)")?.let { "$it\\Telegram Desktop" },
        )
        // Roots are tried in the listed order and the first existing file wins. An unset
        // environment variable drops that root.
        return roots.map { java.io.File(it, "Telegram.exe") }.firstOrNull { runCatching { it.isFile }.getOrDefault(false) }?.path
    }

    private fun storeTelegramRegistered(): Boolean = runCatching {
        val hkcu = WinReg.HKEY_CURRENT_USER
        val choice = "Software\\Microsoft\\Windows\\Shell\\Associations\\UrlAssociations\\tg\\UserChoice"
        // An unreadable ProgId is treated as absent, so the package-repository key is still
        // checked.
        val progId = if (Advapi32Util.registryKeyExists(hkcu, choice)) runCatching { Advapi32Util.registryGetStringValue(hkcu, choice, "ProgId") }.getOrNull() else null
        progId?.startsWith("AppX", ignoreCase = true) == true ||
            Advapi32Util.registryKeyExists(hkcu, "Software\\Classes\\Local Settings\\Software\\Microsoft\\Windows\\CurrentVersion\\AppModel\\PackageRepository\\Extensions\\windows.protocol\\tg")
    }.getOrDefault(false)

    private fun registryDefault(path: String): String? = runCatching {
        val hive = WinReg.HKEY_CLASSES_ROOT
        // The empty value name reads the key's default value. A missing key gives null rather than
        // an exception.
        if (!Advapi32Util.registryKeyExists(hive, path)) return@runCatching null
        Advapi32Util.registryGetStringValue(hive, path, "")
    }.getOrNull()

    /** Allowlisted Windows Settings pages for the recovery path. */
    internal fun isSystemSettingsUri(uri: String): Boolean {
        val parsed = parse(uri) ?: return false
        // Exact page match: "ms-settings:network-vpn" passes, while "ms-settings:network-vpn?x"
        // does not, because the opaque part then includes the suffix.
        return parsed.scheme.equals(SETTINGS_SCHEME, ignoreCase = true) && (parsed.schemeSpecificPart.orEmpty()) in SETTINGS_PAGES
    }

    /** Open an allowlisted Windows Settings page via the native handler. */
    fun openSystemSettings(uri: String): Boolean {
        if (!isSystemSettingsUri(uri)) return false
        // Parsed again only to get the URI. The check above already proved it parses.
        val parsed = parse(uri) ?: return false
        return OsInfo.isWindows && shellOpen(parsed)
    }

    /** True for a share/import link scheme. */
    internal fun isShareLink(uri: String): Boolean = schemeOf(uri) in SHARE_SCHEMES

    /**
     * Open a share/import link only where a client is *actually* associated; otherwise a no-op
     * (never a blind shell-open that does nothing). On Windows the scheme must have a registered
     * handler; off-Windows this is a no-op.
     */
    fun openShareLink(uri: String): Boolean {
        if (!isShareLink(uri)) return false
        val parsed = parse(uri) ?: return false
        val handled = handledOnWindows(parsed.scheme.lowercase())
        // The handler check comes first, so a share link with no registered client is never
        // shell-opened.
        return handled && shellOpen(parsed)
    }

    /** True if [scheme] has a registered Windows shell handler (HKCR `<scheme>\shell\open\command`). */
    fun hasRegisteredHandler(scheme: String): Boolean {
        if (!OsInfo.isWindows) return false
        return runCatching { Advapi32Util.registryKeyExists(WinReg.HKEY_CLASSES_ROOT, "$scheme\\shell\\open\\command") }.getOrDefault(false)
    }

    private fun handledOnWindows(scheme: String): Boolean = OsInfo.isWindows && hasRegisteredHandler(scheme)

    private fun schemeOf(uri: String): String? = parse(uri)?.scheme?.lowercase()

    /**
     * A string with no scheme (e.g. "example.com/x") or one that fails URI syntax (e.g. an inner
     * space) yields null, so every caller refuses it.
     */
    private fun parse(uri: String): java.net.URI? = runCatching { java.net.URI(uri.trim()) }.getOrNull()?.takeIf { !it.scheme.isNullOrEmpty() }

    /**
     * Any exception from browse or the process launch becomes false. True only means the open was
     * dispatched.
     */
    private fun shellOpen(parsed: java.net.URI): Boolean = runCatching {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(parsed)
        } else {
            // This fallback runs only when Desktop BROWSE is unsupported, not when browse itself
            // throws.
            ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", parsed.toString()).start()
        }
    }.isSuccess

    /** Outcome of routing a `tg://` open. */
    internal sealed interface TelegramPlan {
        /** Registered non-browser handler — shell-open the `tg:` URI. */
        data object Shell : TelegramPlan

        /** Found a `Telegram.exe` — launch it with the link as an argument. */
        data class Exe(val path: String) : TelegramPlan

        /** Telegram is a Microsoft-Store app — shell-open the `tg:` URI. */
        data object Store : TelegramPlan

        /** No reachable Telegram client — do nothing (never silently claim success). */
        data object None : TelegramPlan
    }
}
