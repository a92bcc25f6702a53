package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.network.V22Features
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Translates an effective [SiteRulesSpec] into the routing JSON fragments of the tunnel config.
 * The [SiteRulesMode.Off] mode produces no rules at all.
 */
object SiteRulesRouting {

    private const val TUN_TAG = "tun"

    /** App hosts, always pinned to the proxy when site rules are active. */
    val APP_HOSTS: List<String> = listOf("app.service-a.example", "app.service-b.example")

    /** Front hosts that never get an extra pin for the subscription host. */
    val IRAN_FRONTS: Set<String> = setOf("panel.service-a.example", "service-b.example")

    private val IPV4 = Regex("^(?:0|[1-9][0-9]{0,2})(?:\\.(?:0|[1-9][0-9]{0,2})){3}$")
    private val HOST = Regex("^[a-z0-9_](?:[a-z0-9_.-]{0,251}[a-z0-9_])?$")

    /**
     * The mode actually applied to a profile; [remoteOff] forces [SiteRulesMode.Off]
     * regardless of the saved mode.
     */
    fun effectiveMode(
        profile: VpnProfile,
        remoteOff: Boolean = V22Features.current.siteRulesOff,
    ): SiteRulesMode = specFor(profile, remoteOff).mode

    /** Builds the [SiteRulesSpec] for the effective mode of [profile]. */
    fun specFor(profile: VpnProfile, remoteOff: Boolean = V22Features.current.siteRulesOff): SiteRulesSpec {
        // The remote switch wins before the saved mode is even parsed.
        if (remoteOff) return SiteRulesSpec.OFF
        return spec(
            mode = SiteRulesMode.fromKey(profile.siteRulesMode),
            entries = profile.siteRulesDomains + profile.siteRulesIps,
            subscriptionHost = profile.siteRulesSubHost,
        )
    }

    /** Builds a spec from raw entries, keeping at most 500 distinct canonical entries. */
    fun spec(
        mode: SiteRulesMode,
        entries: List<String>,
        subscriptionHost: String?,
    ): SiteRulesSpec {
        if (mode == SiteRulesMode.Off) return SiteRulesSpec.OFF
        // Invalid entries are dropped. Duplicates are removed on canonical forms before the 500
        // cap, so repeats don't use up slots.
        val clean = entries.mapNotNull { SiteRuleParser.canonicalOrNull(it) }.distinct().take(SiteRuleParser.MAX_ENTRIES)
        // When no entry survives, the result is Off, so the app host pins are not emitted either.
        if (clean.isEmpty()) return SiteRulesSpec.OFF
        val (pinDomains, pinIps) = appPin(subscriptionHost)
        return SiteRulesSpec(
            mode = mode,
            domains = SiteRuleLists.domains(clean),
            ips = SiteRuleLists.ips(clean),
            pinDomains = pinDomains,
            pinIps = pinIps,
        )
    }

    /**
     * Domain and IP pins: the app hosts, plus the subscription host when it is a valid
     * host name or IPv4 address that is not already an app host or front.
     */
    fun appPin(subscriptionHost: String?): Pair<List<String>, List<String>> {
        val domains = APP_HOSTS.map { "full:$it" }.toMutableList()
        val ips = mutableListOf<String>()
        // " Sub.Example.COM. " normalizes to "sub.example.com"; blank or all-dot input becomes
        // null and adds nothing.
        val host = subscriptionHost?.trim()?.trimEnd('.')?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
        when {
            host == null -> Unit
            // Checked before the format checks, so these hosts never add a second pin on top of
            // the app hosts.
            host in IRAN_FRONTS || host in APP_HOSTS -> Unit // no extra pin for app hosts and fronts
            IPV4.matches(host) -> if (host.split('.').all { it.toInt() <= 255 }) ips += "$host/32"
            // The regex caps names at 253 characters but lets dots repeat, so ".." is rejected
            // here. Single-label names such as "localhost" get no pin.
            HOST.matches(host) && host.contains('.') && !host.contains("..") -> domains += "full:$host"
            else -> Unit
        }
        return domains to ips
    }

    /**
     * Rules ordered ahead of the catch-all routing rule. Empty for `Off`.
     *
     * With [blockQuic], only-listed mode blocks UDP/443 traffic from the tun inbound to the
     * listed domains and IPs.
     */
    fun headRules(spec: SiteRulesSpec, blockQuic: Boolean): List<JsonObject> = when (spec.mode) {
        SiteRulesMode.Off -> emptyList()
        SiteRulesMode.Bypass -> bypassRules(spec)
        SiteRulesMode.OnlyListed -> onlyListedHead(spec, blockQuic)
    }

    /** Ordered after the catch-all — in only-listed mode the remaining tun traffic goes direct. */
    fun tailRules(spec: SiteRulesSpec): List<JsonObject> =
        if (spec.mode == SiteRulesMode.OnlyListed) listOf(onlyListedTail()) else emptyList()

    /**
     * Pins come first, so app hosts stay proxied even if the user lists them for direct.
     */
    fun bypassRules(spec: SiteRulesSpec): List<JsonObject> =
        pinRules(spec) + userRules(spec, outbound = "direct")

    fun onlyListedHead(spec: SiteRulesSpec, blockQuic: Boolean): List<JsonObject> = buildList {
        // Rules match in list order, so private addresses go direct before any pin or listed entry
        // can send them to the proxy.
        add(rule(outbound = "direct") { put("ip", strings(listOf("geoip:private"))) })
        addAll(pinRules(spec))
        // These block rules come before the listed proxy rules, so UDP/443 to listed targets is
        // dropped rather than proxied.
        if (blockQuic) {
            if (spec.domains.isNotEmpty()) {
                add(quicBlock { put("domain", strings(spec.domains)) })
            }
            if (spec.ips.isNotEmpty()) {
                add(quicBlock { put("ip", strings(spec.ips)) })
            }
        }
        addAll(userRules(spec, outbound = "proxy"))
    }

    fun onlyListedTail(): JsonObject =
        rule(outbound = "direct") { put("inboundTag", strings(listOf(TUN_TAG))) }

    /**
     * The top-level `routing.domainStrategy`. IP rules only match resolved addresses, so
     * `IPIfNonMatch` is used with smart routing or with bypass IP rules.
     */
    fun domainStrategy(spec: SiteRulesSpec, iranSmartRouting: Boolean): String = when (spec.mode) {
        SiteRulesMode.Off -> if (iranSmartRouting) "IPIfNonMatch" else "AsIs"
        SiteRulesMode.Bypass -> if (iranSmartRouting || spec.ips.isNotEmpty()) "IPIfNonMatch" else "AsIs"
        SiteRulesMode.OnlyListed -> "AsIs"
    }

    /** Whether sniffing is route-only: only-listed mode with IP rules. */
    fun sniffRouteOnly(spec: SiteRulesSpec): Boolean =
        spec.mode == SiteRulesMode.OnlyListed && spec.ips.isNotEmpty()

    /**
     * DNS servers for only-listed mode: listed and pinned domains resolve through the first tunnel
     * DNS server, everything else through the direct DNS servers. Null for other modes.
     */
    fun dnsServers(spec: SiteRulesSpec): JsonArray? {
        if (spec.mode != SiteRulesMode.OnlyListed) return null
        return buildJsonArray {
            add(
                buildJsonObject {
                    // Throws if the tunnel DNS list is empty.
                    put("address", JsonPrimitive(VpnTunDefaults.dnsServers.first()))
                    put("domains", strings(spec.domains + spec.pinDomains))
                    put("skipFallback", JsonPrimitive(true))
                    put("finalQuery", JsonPrimitive(true))
                },
            )
            VpnTunDefaults.directDnsServers.forEach { add(JsonPrimitive(it)) }
        }
    }

    /** Byte counters of the tun interface; null when either read value is negative (failed read). */
    fun proxyGateBytes(upRead: Long, downRead: Long, upTotal: Long, downTotal: Long): TunInterfaceBytes? =
        if (upRead < 0 || downRead < 0) null else TunInterfaceBytes(downTotal, upTotal)

    private fun pinRules(spec: SiteRulesSpec): List<JsonObject> = buildList {
        // A list that is empty emits no rule.
        if (spec.pinDomains.isNotEmpty()) add(tunRule("proxy") { put("domain", strings(spec.pinDomains)) })
        if (spec.pinIps.isNotEmpty()) add(tunRule("proxy") { put("ip", strings(spec.pinIps)) })
    }

    private fun userRules(spec: SiteRulesSpec, outbound: String): List<JsonObject> = buildList {
        if (spec.domains.isNotEmpty()) add(tunRule(outbound) { put("domain", strings(spec.domains)) })
        if (spec.ips.isNotEmpty()) add(tunRule(outbound) { put("ip", strings(spec.ips)) })
    }

    private fun quicBlock(match: JsonObjectBuilder.() -> Unit): JsonObject = rule("block") {
        put("network", JsonPrimitive("udp"))
        put("port", JsonPrimitive("443"))
        put("inboundTag", strings(listOf(TUN_TAG)))
        match()
    }

    private fun tunRule(outbound: String, match: JsonObjectBuilder.() -> Unit): JsonObject =
        rule(outbound) {
            put("inboundTag", strings(listOf(TUN_TAG)))
            match()
        }

    private fun rule(outbound: String, match: JsonObjectBuilder.() -> Unit): JsonObject =
        buildJsonObject {
            put("type", JsonPrimitive("field"))
            match()
            // Put last, so it replaces any "outboundTag" written by the match block.
            put("outboundTag", JsonPrimitive(outbound))
        }

    private fun strings(values: List<String>): JsonArray = JsonArray(values.map { JsonPrimitive(it) })
}
