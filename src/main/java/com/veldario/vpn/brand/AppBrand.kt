package com.veldario.vpn.brand

/**
 * One brand's settings. Brands are told apart by [key], which matches [WindowsIdentity.brandKey].
 */
class AppBrand(
    val key: String,
    val nameEn: String,
    val nameFa: String,
    /** Own deep-link scheme, e.g. "<scheme>://add". */
    val scheme: String,
    /** App-scoped API segment; null for the main app, which uses the unscoped paths. */
    val appSlug: String?,
    /** Segment of the platform routes under /api/v0/apps/. */
    val platformSlug: String,
    val mark: BrandMark,
    /** Telegram bot username without "@"; null when the brand has no bot. */
    val botUsername: String?,
    /** Whether the bot takes a "renew_<id>" start payload. */
    val botRenewPayload: Boolean,
    /** The brand's own website; null when it has none. */
    val websiteUrl: String?,
    /** The website, else the brand's Telegram channel; null when it has neither. */
    val homeUrl: String?,
    /** Shown text for [homeUrl]. */
    val homeLabel: String?,
    /** Hosts a subscription link must be on (exact, https). */
    val subscriptionHosts: List<String>,
    /** A sample subscription link without "https://". */
    val subscriptionExample: String,
    /** Whether the main app's feeds (broadcasts, notifications) are read. */
    val mainAppFeeds: Boolean,
    /** Whether the in-app store is offered. */
    val inAppStore: Boolean,
    /** Whether a gift is offered on install. */
    val installGift: Boolean,
    /** Whether the brand signs in to a Veldario account. */
    val veldarioAccount: Boolean,
    /** Whether the gate carries guests. */
    val gateGuests: Boolean,
) {
    val hasBot: Boolean get() = botUsername != null

    /** "@" + the bot username, or null without a bot. */
    val botHandle: String? get() = botUsername?.let { "@$it" }

    /** https link to the bot, with the start [payload] when given; null without a bot. */
    fun botWebUri(payload: String? = null): String? =
        botUsername?.let { if (payload == null) "https://t.me/$it" else "https://t.me/$it?start=$payload" }

    /** Telegram app link to the bot, with the start [payload] when given; null without a bot. */
    fun botAppUri(payload: String? = null): String? =
        botUsername?.let { if (payload == null) "tg://resolve?domain=$it" else "tg://resolve?domain=$it&start=$payload" }

    companion object {
        val veldario = AppBrand(
            key = "veldario",
            nameEn = "Veldario",
            nameFa = "ولداریو",
            scheme = "veldario",
            appSlug = null,
            platformSlug = "veldario",
            mark = BrandMark.Wing,
            botUsername = "VeldarioBot",
            botRenewPayload = true,
            websiteUrl = "https://veldario.com",
            homeUrl = "https://veldario.com",
            homeLabel = "veldario.com",
            subscriptionHosts = listOf("panel.veldario.com"),
            subscriptionExample = "panel.veldario.com/sub/…",
            mainAppFeeds = true,
            inAppStore = false,
            installGift = false,
            veldarioAccount = true,
            gateGuests = true,
        )

        val reseller = AppBrand(
            key = "reseller",
            nameEn = "Veldario Reseller",
            nameFa = "ولداریو ریسلر",
            scheme = "veldario-reseller",
            appSlug = "reseller",
            platformSlug = "reseller",
            mark = BrandMark.Wing,
            botUsername = null,
            botRenewPayload = false,
            websiteUrl = null,
            homeUrl = null,
            homeLabel = null,
            subscriptionHosts = listOf("panel.veldario.com"),
            subscriptionExample = "panel.veldario.com/sub/…",
            mainAppFeeds = false,
            inAppStore = false,
            installGift = false,
            veldarioAccount = false,
            gateGuests = false,
        )

        val wedBaZ = AppBrand(
            key = "wedbaz",
            nameEn = "WedBaZ",
            nameFa = "ودباز",
            scheme = "wedbaz",
            appSlug = "wedbaz",
            platformSlug = "wedbaz",
            mark = BrandMark.Shield,
            botUsername = "WedBaZBot",
            botRenewPayload = true,
            websiteUrl = "https://wedbaz.com",
            homeUrl = "https://wedbaz.com",
            homeLabel = "wedbaz.com",
            subscriptionHosts = listOf("wedbaz.com"),
            subscriptionExample = "wedbaz.com/sub/…",
            mainAppFeeds = false,
            inAppStore = true,
            installGift = true,
            veldarioAccount = false,
            gateGuests = true,
        )

        /** The brand this build runs as: the one whose app id Context.packageName ("com.wedbaz.vpn") carries. */
        @Volatile
        var current: AppBrand = wedBaZ
    }
}

/** The brand's emblem: the wing (with the gate) or the shield. */
enum class BrandMark { Wing, Shield }

val brandFa: String get() = AppBrand.current.nameFa

val brandEn: String get() = AppBrand.current.nameEn

/** [withBot] when the current brand has a Telegram bot, else [withoutBot]. */
fun <T> byBot(withBot: T, withoutBot: T): T = if (AppBrand.current.hasBot) withBot else withoutBot

/** [wing] for wing-marked brands, [shield] for shield-marked ones. */
fun <T> byMark(wing: T, shield: T): T = if (AppBrand.current.mark == BrandMark.Shield) shield else wing

/**
 * The panel's public signing keys that subscription answers are checked against. They are the
 * maker's and are not part of this tree: with none, no signed answer verifies.
 */
val PANEL_SIGNING_KEYS: List<String> = emptyList()
