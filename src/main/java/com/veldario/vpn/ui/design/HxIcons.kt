/*
 * Maps the app's UI roles to Material rounded icons and adds a few custom brand glyphs. The
 * Material entries are getters that read the library vector on every access. The custom glyphs are
 * lazy: each is built once, on first read, by brandGlyph or shieldGlyph, and then kept. Those that
 * check AppBrand.current therefore reflect the brand as it stood at that first read. renewAction
 * is a getter too, so it re-checks hasBot on every read and returns either the cached telegram
 * glyph or renew. Callers just read members; nothing needs setting up first.
 */
package com.veldario.vpn.ui.design

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.*
import androidx.compose.material.icons.rounded.*
import androidx.compose.ui.graphics.vector.ImageVector
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.brand.BrandMark

/**
 * The single source of iconography for the app: Material symbols mapped to
 * roles, plus a few custom brand glyphs.
 */
object HxIcons {
    // Navigation
    val connect: ImageVector get() = Icons.Rounded.PowerSettingsNew
    val locations: ImageVector get() = Icons.Rounded.Public
    val account: ImageVector get() = Icons.Rounded.Person
    /**
     * The AutoMirrored variants are flipped in right-to-left layouts, so the arrow follows the
     * reading direction; chevron, send, logout, help, openExternal and routeDirect behave the same
     * way.
     */
    val back: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
    val chevron: ImageVector get() = Icons.AutoMirrored.Rounded.KeyboardArrowRight
    val send: ImageVector get() = Icons.AutoMirrored.Rounded.Send
    val logout: ImageVector get() = Icons.AutoMirrored.Rounded.Logout
    val help: ImageVector get() = Icons.AutoMirrored.Rounded.HelpOutline

    // Actions
    val add: ImageVector get() = Icons.Rounded.Add
    val paste: ImageVector get() = Icons.Rounded.ContentPaste
    val scanQr: ImageVector get() = Icons.Rounded.QrCodeScanner
    val gallery: ImageVector get() = Icons.Rounded.Image
    val search: ImageVector get() = Icons.Rounded.Search
    val refresh: ImageVector get() = Icons.Rounded.Refresh
    val copy: ImageVector get() = Icons.Rounded.ContentCopy
    val share: ImageVector get() = Icons.Rounded.Share
    val openExternal: ImageVector get() = Icons.AutoMirrored.Rounded.OpenInNew
    val delete: ImageVector get() = Icons.Rounded.Delete
    val link: ImageVector get() = Icons.Rounded.Link
    /**
     * Also the fallback that renewAction returns when the current brand has no bot.
     */
    val renew: ImageVector get() = Icons.Rounded.Autorenew
    /**
     * The subscription card's renew-action glyph: the Telegram paper plane
     * when the brand ships a bot, the generic renew glyph otherwise.
     */
    val renewAction: ImageVector get() = if (AppBrand.current.hasBot) telegram else renew
    val download: ImageVector get() = Icons.Rounded.Download
    val update: ImageVector get() = Icons.Rounded.SystemUpdate

    // Settings
    val settings: ImageVector get() = Icons.Rounded.Settings
    val tune: ImageVector get() = Icons.Rounded.Tune
    val support: ImageVector get() = Icons.Rounded.SupportAgent
    val bug: ImageVector get() = Icons.Rounded.BugReport
    val about: ImageVector get() = Icons.Rounded.Info
    val gift: ImageVector get() = Icons.Rounded.CardGiftcard
    val bell: ImageVector get() = Icons.Rounded.Notifications
    val language: ImageVector get() = Icons.Rounded.Translate
    val lock: ImageVector get() = Icons.Rounded.Lock
    val speed: ImageVector get() = Icons.Rounded.Speed
    val play: ImageVector get() = Icons.Rounded.PlayCircle
    /**
     * One of the route-rail glyphs, alongside routeCloud below and the custom routeVip gem.
     */
    val routeDirect: ImageVector get() = Icons.AutoMirrored.Rounded.TrendingFlat
    val report: ImageVector get() = Icons.Rounded.Insights

    // Stats + route rail
    val timer: ImageVector get() = Icons.Rounded.Timer
    val clock: ImageVector get() = Icons.Rounded.Schedule
    val hourglass: ImageVector get() = Icons.Rounded.HourglassEmpty
    val sync: ImageVector get() = Icons.Rounded.Sync
    val ping: ImageVector get() = Icons.Rounded.NetworkPing
    val down: ImageVector get() = Icons.Rounded.ArrowDownward
    val up: ImageVector get() = Icons.Rounded.ArrowUpward
    val bolt: ImageVector get() = Icons.Rounded.Bolt
    val routeCloud: ImageVector get() = Icons.Rounded.Cloud
    val verified: ImageVector get() = Icons.Rounded.VerifiedUser

    // State glyphs
    val check: ImageVector get() = Icons.Rounded.Check
    val checkCircle: ImageVector get() = Icons.Rounded.CheckCircle
    val warning: ImageVector get() = Icons.Rounded.WarningAmber
    val error: ImageVector get() = Icons.Rounded.ErrorOutline
    val offline: ImageVector get() = Icons.Rounded.WifiOff
    val panelOffline: ImageVector get() = Icons.Rounded.CloudOff
    val close: ImageVector get() = Icons.Rounded.Close

    // Stars
    val star: ImageVector get() = Icons.Rounded.Star
    val starOutline: ImageVector get() = Icons.Rounded.StarOutline

    // ---- Brand glyphs (custom vectors) -----------

    /** The "wings" mark; shield-branded builds get the shield instead. */
    val wingMark: ImageVector by lazy {
        // With the shield mark, the lazy block caches the 640-unit shield under its own name, and
        // the wing paths are never parsed. Because the brand is read only once, a later change to
        // AppBrand.current does not swap the glyph.
        if (AppBrand.current.mark == BrandMark.Shield) return@lazy shieldGlyph("HxShieldMark")
        // The two wings mirror each other about x = 24 on the 48-unit viewport: the right wing's
        // 43.6 tip pairs with the left wing's 4.4, since 48 − 43.6 = 4.4. evenOddFirst is left
        // false, so all three paths fill non-zero and the centre accent simply adds to the wings.
        brandGlyph(
            name = "HxWingMark",
            viewport = 48f,
            paths = listOf(
                // right wing
                "M24.6,16.2 C30,13.4 37.4,10.6 43.6,10 C41.6,14.6 38.6,18 34.8,19.8 " +
                    "C36.8,20.1 39,19.7 41.2,18.7 C38.9,23.5 35.2,26.2 31.2,26.8 " +
                    "C32.6,27.7 34.4,28 36.3,27.6 C33.6,31.6 29.6,33.4 26,32.7 " +
                    "C26.8,33.9 28,34.8 29.5,35.2 C26.9,37 24.9,37.1 24,35.9 Z",
                // left wing
                "M23.4,16.2 C18,13.4 10.6,10.6 4.4,10 C6.4,14.6 9.4,18 13.2,19.8 " +
                    "C11.2,20.1 9,19.7 6.8,18.7 C9.1,23.5 12.8,26.2 16.8,26.8 " +
                    "C15.4,27.7 13.6,28 11.7,27.6 C14.4,31.6 18.4,33.4 22,32.7 " +
                    "C21.2,33.9 20,34.8 18.5,35.2 C21.1,37 23.1,37.1 24,35.9 Z",
                // small centre accent between the wings
                "M24,14.2 C23,15.4 23,16.8 24,18 C25,16.8 25,15.4 24,14.2 Z",
            ),
        )
    }

    /** The "gate" mark — an arched, barred gate; shield-branded builds get
     *  the shield instead. */
    val gate: ImageVector by lazy {
        // Shares the shield check with wingMark but uses a different name, so each property caches
        // its own shield instance.
        if (AppBrand.current.mark == BrandMark.Shield) return@lazy shieldGlyph("HxShieldGate")
        // evenOddFirst makes the first path even-odd. Its inner arch, running x 6 to 18, cuts a
        // hole in the outer arch, running x 4 to 20, which leaves a frame 2 units thick. The two
        // leaves sit inside that hole with a 0.8-unit gap at x 11.6 to 12.4. The finial spans y
        // 1.6 to 4.4, so it overlaps the arch top at 3.5, and the non-zero fill merges the two.
        brandGlyph(
            name = "HxGate",
            viewport = 24f,
            paths = listOf(
                // outer arch frame, hollowed out by the inner arch
                "M4,21 L4,11 C4,6.6 7.6,3.5 12,3.5 C16.4,3.5 20,6.6 20,11 L20,21 Z " +
                    "M6,21 L6,11.2 C6,7.9 8.7,5.5 12,5.5 C15.3,5.5 18,7.9 18,11.2 L18,21 Z",
                // the two gate leaves
                "M7.2,21 L7.2,11.6 C7.2,9.4 9.2,7.4 11.6,7.2 L11.6,21 Z",
                "M12.4,21 L12.4,7.2 C14.8,7.4 16.8,9.4 16.8,11.6 L16.8,21 Z",
                // finial
                "M10.9,1.6 L13.1,1.6 L12.7,4.4 L11.3,4.4 Z",
            ),
            evenOddFirst = true,
        )
    }
    /** Gem glyph for the VIP route. */
    val routeVip: ImageVector by lazy {
        // There is only one path, so evenOddFirst applies to all of its sub-paths: each facet
        // outline after the gem outline is cut out as a hole rather than filled.
        brandGlyph(
            name = "HxDiamond",
            viewport = 24f,
            paths = listOf(
                "M7,4 L17,4 L21.5,9.5 L12,21 L2.5,9.5 Z " +
                    // facet cut-outs
                    "M8.1,6 L5.6,9 L9.7,9 L11,6 Z " +
                    "M13,6 L14.3,9 L18.4,9 L15.9,6 Z " +
                    "M12,7 L10.9,9 L13.1,9 Z " +
                    "M5.9,11 L10.4,16.4 L9.1,11 Z " +
                    "M11.1,11 L12,15.2 L12.9,11 Z " +
                    "M14.9,11 L13.6,16.4 L18.1,11 Z",
            ),
            evenOddFirst = true,
        )
    }

    /** Telegram paper plane. */
    val telegram: ImageVector by lazy {
        // A single non-zero path on a 24-unit viewport. renewAction returns it whenever the
        // current brand has a bot; otherwise it is built only if something reads it directly.
        brandGlyph(
            name = "HxTelegram",
            viewport = 24f,
            paths = listOf(
                "M9.78,18.65 L10.06,14.42 L17.74,7.5 C18.08,7.19 17.67,7.04 17.22,7.31 " +
                    "L7.74,13.3 L3.64,12 C2.76,11.75 2.75,11.14 3.84,10.7 " +
                    "L19.81,4.54 C20.54,4.21 21.24,4.72 20.96,5.84 " +
                    "L18.24,18.65 C18.05,19.56 17.5,19.78 16.74,19.36 " +
                    "L12.6,16.3 L10.61,18.23 C10.38,18.46 10.19,18.65 9.78,18.65 Z",
            ),
        )
    }

}
