/*
 * Supplies the ready-made rule lists that the per-site rule editor offers for each SiteRulesMode,
 * plus a host list used to flag sites that need the VPN. forMode is the entry point: it maps a
 * mode to BYPASS, ONLY_LISTED or nothing, and can hide the preset with id TELEGRAM_ID depending on
 * the brand. Preset entries are strings that are either domain-prefixed names or bare IPv4 CIDRs.
 * NEEDS_VPN and the meta preset read XrayConfig lists when this object is first initialized, so
 * they stay in step with those lists. needsVpn accepts a host that equals a NEEDS_VPN entry or
 * ends with a dot plus that entry, so m.x.com matches x.com but notx.com does not.
 */
package com.veldario.vpn.core.vpn

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.model.SiteRulesMode

/**
 * Built-in templates offered in the per-site rule editor.
 *
 * Each preset carries a Persian and an English label and a list of concrete
 * `domain:` entries (and, for some, IPv4 CIDRs).
 */
object SiteRulePresets {

    const val INCOMPLETE_FA = "\u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u06a9\u0627\u0645\u0644 \u0646\u0628\u0627\u0634\u062f"
    const val INCOMPLETE_EN = "May be incomplete"

    /**
     * Must equal the id string of the matching preset in ONLY_LISTED. forMode drops presets by
     * comparing their ids with this value, so if the two strings drift apart that preset stays
     * visible even when hasBot is false.
     */
    const val TELEGRAM_ID = "telegram"

    /**
     * Concrete domains that need the VPN.
     *
     * Derived from [XrayConfig.MEDIA_CDN_PROXY_DOMAINS] and [XrayConfig.META_QUIC_ALLOW_DOMAINS]
     * rather than restated; `geosite:` categories are dropped and the `domain:` prefix is
     * stripped, then a fixed set of hosts is appended and duplicates removed.
     */
    val NEEDS_VPN: List<String> =
        ((XrayConfig.MEDIA_CDN_PROXY_DOMAINS + XrayConfig.META_QUIC_ALLOW_DOMAINS)
            .filterNot { it.startsWith("geosite:") }
            .map { it.removePrefix("domain:") } +
            listOf(
                "google.com", "gemini.google.com", "googleapis.com",
                "chatgpt.com", "openai.com",
                "x.com", "twitter.com",
                "telegram.org", "t.me",
                "whatsapp.com",
                "play.google.com",
            )).distinct()

    /** True when [host] is, or sits under, something in [NEEDS_VPN]. */
    fun needsVpn(host: String): Boolean =
        NEEDS_VPN.any { host == it || host.endsWith(".$it") }

    // ── Bypass: everything goes through VPN except what is listed ─────────────

    val BYPASS: List<SiteRulePreset> = listOf(
        SiteRulePreset(
            "ir",
            SiteRulesMode.Bypass,
            "\u0647\u0645\u0647\u0654 \u0633\u0627\u06cc\u062a\u200c\u0647\u0627\u06cc \u200e.ir",
            "All .ir sites",
            listOf("domain:ir"),
        ),
        SiteRulePreset(
            "banks",
            SiteRulesMode.Bypass,
            "\u0628\u0627\u0646\u06a9\u200c\u0647\u0627 \u0648 \u062f\u0631\u06af\u0627\u0647\u200c\u0647\u0627\u06cc \u067e\u0631\u062f\u0627\u062e\u062a",
            "Banks and payment gateways",
            listOf(
                "domain:shaparak.ir",
                "domain:bmi.ir",
                "domain:bankmellat.ir",
                "domain:banksepah.ir",
                "domain:bsi.ir",
                "domain:tejaratbank.ir",
                "domain:bpi.ir",
                "domain:parsian-bank.ir",
                "domain:sb24.ir",
                "domain:enbank.ir",
                "domain:bank-maskan.ir",
                "domain:postbank.ir",
                "domain:edbi.ir",
                "domain:ba24.ir",
                "domain:bki.ir",
                "domain:cbi.ir",
                "domain:sep.ir",
                "domain:pec.ir",
                "domain:asanpardakht.ir",
                "domain:sadadpsp.ir",
                "domain:zarinpal.com",
                "domain:behpardakht.com",
                "domain:irankish.com",
            ),
        ),
        SiteRulePreset(
            "streaming",
            SiteRulesMode.Bypass,
            "\u0641\u06cc\u0644\u0645 \u0648 \u0648\u06cc\u062f\u06cc\u0648\u06cc \u0627\u06cc\u0631\u0627\u0646\u06cc",
            "Iranian streaming",
            listOf(
                "domain:aparat.com",
                "domain:filimo.com",
                "domain:namava.ir",
                "domain:telewebion.com",
            ),
        ),
        SiteRulePreset(
            "shopping",
            SiteRulesMode.Bypass,
            "\u062e\u0631\u06cc\u062f \u0648 \u062a\u0627\u06a9\u0633\u06cc \u0627\u06cc\u0646\u062a\u0631\u0646\u062a\u06cc",
            "Shopping and ride apps",
            listOf(
                "domain:digikala.com",
                "domain:snapp.ir",
                "domain:snapp.taxi",
                "domain:snappfood.ir",
                "domain:tapsi.ir",
                "domain:divar.ir",
                "domain:torob.com",
                "domain:sheypoor.com",
                "domain:basalam.com",
            ),
        ),
    )

    // ── Only listed: the rest goes direct, these go through VPN ───────────────

    val ONLY_LISTED: List<SiteRulePreset> = listOf(
        SiteRulePreset(
            "youtube",
            SiteRulesMode.OnlyListed,
            "\u06cc\u0648\u062a\u06cc\u0648\u0628",
            "YouTube",
            listOf(
                "domain:youtube.com",
                "domain:googlevideo.com",
                "domain:ytimg.com",
                "domain:ggpht.com",
                "domain:youtu.be",
                "domain:youtube-nocookie.com",
                "domain:googleapis.com",
                "domain:gstatic.com",
            ),
        ),
        SiteRulePreset(
            "meta",
            SiteRulesMode.OnlyListed,
            "\u0627\u06cc\u0646\u0633\u062a\u0627\u06af\u0631\u0627\u0645 \u0648 \u0648\u0627\u062a\u0633\u200c\u0627\u067e",
            "Instagram and WhatsApp",
            // Only the IPv4 entries of the Meta QUIC address list are added.
            listOf(
                "domain:instagram.com",
                "domain:cdninstagram.com",
                "domain:fbcdn.net",
                "domain:facebook.com",
                "domain:fb.com",
                "domain:whatsapp.com",
                "domain:whatsapp.net",
                "domain:wa.me",
            ) + XrayConfig.META_QUIC_ALLOW_IPS.filter {
                it.firstOrNull()?.isDigit() == true && ':' !in it
            },
        ),
        SiteRulePreset(
            "telegram",
            SiteRulesMode.OnlyListed,
            "\u062a\u0644\u06af\u0631\u0627\u0645",
            "Telegram",
            listOf(
                "domain:telegram.org",
                "domain:t.me",
                "domain:telegram.me",
                "domain:telesco.pe",
                "91.105.192.0/23",
                "91.108.4.0/22",
                "91.108.8.0/22",
                "91.108.12.0/22",
                "91.108.16.0/22",
                "91.108.20.0/22",
                "91.108.56.0/22",
                "149.154.160.0/20",
                "185.76.151.0/24",
            ),
        ),
        SiteRulePreset(
            "google",
            SiteRulesMode.OnlyListed,
            "\u06af\u0648\u06af\u0644 \u0648 \u062c\u0645\u0646\u0627\u06cc",
            "Google and Gemini",
            listOf(
                "domain:google.com",
                "domain:googleapis.com",
                "domain:gstatic.com",
                "domain:googleusercontent.com",
                "domain:gvt1.com",
                "domain:gvt2.com",
                "domain:ggpht.com",
            ),
        ),
        SiteRulePreset(
            "chatgpt",
            SiteRulesMode.OnlyListed,
            "\u0686\u062a\u200c\u062c\u06cc\u200c\u067e\u06cc\u200c\u062a\u06cc",
            "ChatGPT",
            listOf(
                "domain:chatgpt.com",
                "domain:openai.com",
                "domain:oaistatic.com",
                "domain:oaiusercontent.com",
            ),
        ),
    )

    /**
     * The hasBot default is read from AppBrand.current on every call that omits it, so the result
     * follows the brand at call time rather than a value captured once. Callers can also pass it
     * explicitly. Bypass mode, and OnlyListed with hasBot true, return the object's own list
     * instances, while the filtered case builds a new list.
     */
    fun forMode(mode: SiteRulesMode, hasBot: Boolean = AppBrand.current.hasBot): List<SiteRulePreset> = when (mode) {
        // Off mode has no templates, so the editor gets an empty list rather than null.
        SiteRulesMode.Off -> emptyList()
        SiteRulesMode.Bypass -> BYPASS
        // Without a bot, the preset whose id equals TELEGRAM_ID is removed and the rest keep their
        // order. For example, youtube, meta, telegram, google, chatgpt becomes youtube, meta,
        // google, chatgpt. Bypass presets are never filtered by hasBot.
        SiteRulesMode.OnlyListed -> if (hasBot) ONLY_LISTED else ONLY_LISTED.filterNot { it.id == TELEGRAM_ID }
    }
}
