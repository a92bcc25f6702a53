/*
 * Turns share URIs into a complete Xray-core JSON config. parse picks a parser per scheme, and
 * each parser yields a Link holding the outbound protocol, settings, stream settings, an optional
 * mux and route metadata. fromRuntimeConfig wraps the first supported URI's Link in the proxy
 * outbound. It then adds DNS, the tun and optional app-proxy inbounds, the extra outbounds and an
 * ordered rule list. A URI counts as supported exactly when parse returns without throwing.
 * forRouteCheck rewrites a finished config into a probe.
 */
package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.config.firstVpnQueryValue
import com.veldario.vpn.core.config.parseVpnConfigQueryParams
import com.veldario.vpn.core.model.FinalMaskVariant
import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.model.VpnProtocol
import com.veldario.vpn.core.model.VpnRoute
import java.net.URLDecoder
import java.util.Base64
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Builds the Xray-core JSON config the engine runs from a profile's share URI
 * (vless://, vmess://, trojan://, ss://, wireguard://), and reads route metadata out of it.
 *
 * Tags: inbound "tun" (the tunnel) and "app-proxy" (the app's own loopback SOCKS proxy);
 * outbounds "proxy" (first, so it is the default), "direct", "block" and "dns-out".
 */
object XrayConfig {

    /** Media CDN hosts that resolve through the tunnel DNS when the DNS boost is on. */
    val MEDIA_CDN_PROXY_DOMAINS: List<String> = listOf(
        "geosite:youtube",
        "domain:googlevideo.com",
        "domain:ytimg.com",
        "domain:ggpht.com",
        "domain:youtube.com",
        "domain:nflxvideo.net",
        "domain:netflix.com",
        "domain:twimg.com",
        "domain:tiktokcdn.com",
    )

    /** Meta hosts whose QUIC stays allowed when QUIC is blocked. */
    val META_QUIC_ALLOW_DOMAINS: List<String> = listOf(
        "domain:instagram.com",
        "domain:cdninstagram.com",
        "domain:fbcdn.net",
        "domain:facebook.com",
        "domain:whatsapp.net",
        "domain:whatsapp.com",
    )

    /** Meta address ranges whose QUIC stays allowed when QUIC is blocked. */
    val META_QUIC_ALLOW_IPS: List<String> = listOf(
        "157.240.0.0/16",
        "31.13.24.0/21",
        "31.13.64.0/18",
        "179.60.192.0/22",
        "185.60.216.0/22",
        "129.134.0.0/17",
        "2a03:2880::/32",
    )

    /** Protocol and route read from one share URI. */
    data class Metadata(val protocol: VpnProtocol, val route: VpnRoute)

    /**
     * Routing rules, the fragment dialerProxy and the DNS rule all refer to these tags by name, so
     * renaming one means changing every use in this object.
     */
    private const val TUN_TAG = "tun"
    private const val APP_PROXY_TAG = "app-proxy"
    private const val PROXY_TAG = "proxy"
    private const val DIRECT_TAG = "direct"
    private const val BLOCK_TAG = "block"
    private const val DNS_TAG = "dns-out"
    private const val FRAGMENT_TAG = "fragment"
    private const val TUN_NAME = "veldario0"

    /**
     * These are the schemes parse accepts. wg goes to the WireGuard parser, the same branch as
     * wireguard.
     */
    private val SCHEMES = setOf("vless", "vmess", "trojan", "ss", "wireguard", "wg")
    private val WHITESPACE = Regex("\\s+")

    /**
     * Every supported share URI in [body], in order: one per line, or inside a base64-encoded
     * subscription body. Entries that do not parse into an outbound are left out.
     */
    fun supportedXrayUris(body: String): List<String> {
        val text = body.trim()
        if (text.isEmpty()) return emptyList()
        // A body containing :// is taken as plain lines. Otherwise it is decoded as base64 with
        // all whitespace removed; if that fails, the trimmed text is used as is, and a single
        // schemeless line then just yields nothing.
        val lines = if (text.contains("://")) text else decodeBase64(text.replace(WHITESPACE, "")) ?: text
        // Each line is fully parsed and dropped if parsing throws, so an unknown transport or a
        // missing key removes only that line.
        return lines.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && isRuntimeSubscriptionUri(it) }
            .toList()
    }

    /**
     * This parses every line before taking the first, because supportedXrayUris filters the whole
     * list eagerly.
     */
    fun firstSupportedXrayUri(text: String): String? = supportedXrayUris(text).firstOrNull()

    /** Whether [uri] is a single share URI the core can run. */
    fun isRuntimeSubscriptionUri(uri: String): Boolean =
        runCatching { parse(uri.trim()) }.isSuccess

    /** Protocol and route of the first supported URI in [rawConfig]; null when there is none. */
    fun metadataForRuntimeConfig(rawConfig: String): Metadata? {
        val uri = firstSupportedXrayUri(rawConfig) ?: return null
        // parse cannot throw here: the URI already passed the same parse inside
        // firstSupportedXrayUri.
        val link = parse(uri)
        return Metadata(link.protocol, link.route)
    }

    /**
     * The full tunnel config for [profile]. Throws [IllegalArgumentException] when the profile
     * holds no supported config.
     */
    fun forProfile(profile: VpnProfile, appProxy: LocalProxyInfo? = null): String =
        fromRuntimeConfig(
            rawConfig = profile.rawConfig.orEmpty(),
            iranSmartRouting = profile.iranSmartRouting,
            feedMuxEnabled = profile.feedMuxEnabled,
            mediaCdnDnsBoost = profile.mediaCdnDnsBoost,
            fakeDnsAntiPoison = profile.fakeDnsAntiPoison,
            siteRules = SiteRulesRouting.specFor(profile),
            blockQuic = profile.blockQuic,
            excludedApps = profile.excludedApps,
            finalMaskVariant = profile.finalMaskVariant,
            appProxy = appProxy,
        )

    /**
     * Builds the config from the first supported URI in rawConfig and throws
     * IllegalArgumentException when there is none. One flag can touch several sections:
     * fakeDnsAntiPoison adds a sniffing target, a DNS server and the fake pool. blockQuic adds
     * rules of its own only in SiteRulesMode.Off, besides whatever SiteRulesRouting.headRules does
     * with it.
     */
    fun fromRuntimeConfig(
        rawConfig: String,
        iranSmartRouting: Boolean,
        feedMuxEnabled: Boolean,
        mediaCdnDnsBoost: Boolean,
        fakeDnsAntiPoison: Boolean,
        siteRules: SiteRulesSpec,
        blockQuic: Boolean = false,
        excludedApps: Set<String> = emptySet(),
        finalMaskVariant: FinalMaskVariant = FinalMaskVariant.Control,
        appProxy: LocalProxyInfo? = null,
    ): String {
        val uri = firstSupportedXrayUri(rawConfig)
            ?: throw IllegalArgumentException("VPN profile does not include a supported config")
        val link = parse(uri)
        // Masking needs both a non-Control variant and a TLS stream. REALITY, no-security and
        // stream-less links (Shadowsocks, WireGuard) are never masked. This flag also decides
        // whether the fragment outbound is added.
        val masked = finalMaskVariant != FinalMaskVariant.Control && link.stream?.get("security") == JsonPrimitive("tls")
        val proxy = buildJsonObject {
            put("tag", PROXY_TAG)
            put("protocol", link.outboundProtocol)
            put("settings", link.settings)
            link.stream?.let { stream ->
                put("streamSettings", if (masked) masked(stream, finalMaskVariant) else stream)
            }
            when {
                // A mux the link brings itself (only the xdrive transport does) wins. Otherwise
                // the feed mux is added only when enabled and allowed by the link, which rules out
                // VLESS with a flow and WireGuard.
                link.mux != null -> put("mux", link.mux)
                feedMuxEnabled && link.muxAllowed -> put("mux", buildJsonObject {
                    put("enabled", true)
                    put("concurrency", XdriveTransport.DEFAULT_MUX_CONCURRENCY)
                })
            }
        }
        val sniffing = buildJsonObject {
            put("enabled", true)
            // Example: with anti-poison off, destOverride is [http, tls, quic]; with it on,
            // fakedns is appended as a fourth entry.
            put("destOverride", strings(listOfNotNull("http", "tls", "quic", if (fakeDnsAntiPoison) "fakedns" else null)))
            put("routeOnly", SiteRulesRouting.sniffRouteOnly(siteRules))
        }
        return buildJsonObject {
            put("log", buildJsonObject { put("loglevel", "warning") })
            put("stats", JsonObject(emptyMap()))
            put("policy", buildJsonObject {
                put("system", buildJsonObject {
                    put("statsOutboundUplink", true)
                    put("statsOutboundDownlink", true)
                })
            })
            put("dns", dns(siteRules, iranSmartRouting, mediaCdnDnsBoost, fakeDnsAntiPoison))
            if (fakeDnsAntiPoison) {
                // The fake address pool is emitted only together with the fakedns server that
                // dns() puts first in the server list.
                put("fakedns", JsonArray(listOf(buildJsonObject {
                    put("ipPool", "198.18.0.0/15")
                    put("poolSize", 65535)
                })))
            }
            put("inbounds", buildJsonArray {
                add(buildJsonObject {
                    put("tag", TUN_TAG)
                    put("protocol", "tun")
                    put("settings", buildJsonObject {
                        put("name", TUN_NAME)
                        put("mtu", VpnTunDefaults.mtu)
                        // Tunnel addresses and routes come from VpnTunDefaults and are written as
                        // address/prefixLength strings.
                        put("gateway", strings(VpnTunDefaults.addresses.map { "${it.address}/${it.prefixLength}" }))
                        put("dns", strings(VpnTunDefaults.builderDnsServers))
                        put("autoSystemRoutingTable", strings(VpnTunDefaults.routes.map { "${it.address}/${it.prefixLength}" }))
                        // Xray's own connections leave through the physical interface, not the tunnel.
                        put("autoOutboundsInterface", "auto")
                    })
                    put("sniffing", sniffing)
                })
                // The SOCKS inbound exists only when a local proxy is given, and it requires the
                // given user and password. Its traffic is claimed by the app-proxy rule in
                // rules().
                if (appProxy != null) {
                    add(buildJsonObject {
                        put("tag", APP_PROXY_TAG)
                        put("protocol", "socks")
                        put("listen", appProxy.host)
                        put("port", appProxy.port)
                        put("settings", buildJsonObject {
                            put("auth", "password")
                            put("accounts", JsonArray(listOf(buildJsonObject {
                                put("user", appProxy.user)
                                put("pass", appProxy.pass)
                            })))
                            put("udp", true)
                        })
                        put("sniffing", sniffing)
                    })
                }
            })
            put("outbounds", buildJsonArray {
                // Added first, so Xray uses proxy for any connection no rule claims. forRouteCheck
                // also relies on it staying first.
                add(proxy)
                add(buildJsonObject {
                    put("tag", DIRECT_TAG)
                    put("protocol", "freedom")
                })
                add(buildJsonObject {
                    put("tag", BLOCK_TAG)
                    put("protocol", "blackhole")
                })
                add(buildJsonObject {
                    put("tag", DNS_TAG)
                    put("protocol", "dns")
                })
                // The fragment outbound is reached only through the dialerProxy that masked()
                // writes into the proxy's sockopt, so it is added exactly when masking is.
                if (masked) {
                    add(buildJsonObject {
                        put("tag", FRAGMENT_TAG)
                        put("protocol", "freedom")
                        put("settings", buildJsonObject {
                            put("fragment", buildJsonObject {
                                put("packets", "tlshello")
                                put("length", "100-200")
                                put("interval", "10-20")
                            })
                        })
                    })
                }
            })
            put("routing", buildJsonObject {
                put("domainStrategy", SiteRulesRouting.domainStrategy(siteRules, iranSmartRouting))
                put("rules", JsonArray(rules(siteRules, iranSmartRouting, blockQuic, excludedApps)))
            })
        }.toString()
    }

    /**
     * The probe form of a full config: no inbounds, and every connection to the proxy
     * outbound, which stays first.
     */
    fun forRouteCheck(configJson: String): String {
        // Expects a JSON object such as fromRuntimeConfig produces; invalid JSON or a non-object
        // root throws from the parser.
        val root = Json.parseToJsonElement(configJson).jsonObject
        val outbounds = root["outbounds"] as? JsonArray
        // require throws IllegalArgumentException when outbounds are missing, are not an array, or
        // are empty.
        require(outbounds != null && outbounds.isNotEmpty()) { "config has no outbounds" }
        return buildJsonObject {
            for ((key, value) in root) {
                // Inbounds, DNS, fake DNS and the original routing are dropped. Every other
                // section, outbounds included, is copied unchanged and in order.
                if (key == "inbounds" || key == "routing" || key == "dns" || key == "fakedns") continue
                put(key, value)
            }
            // With no rules, every connection goes to the first outbound, which is proxy.
            put("routing", buildJsonObject {
                put("domainStrategy", "AsIs")
                put("rules", JsonArray(emptyList()))
            })
        }.toString()
    }

    private fun dns(
        siteRules: SiteRulesSpec,
        iranSmartRouting: Boolean,
        mediaCdnDnsBoost: Boolean,
        fakeDnsAntiPoison: Boolean,
    ): JsonObject = buildJsonObject {
        // A server list from the site-rules spec replaces the whole default list. Otherwise the
        // order is fakedns, then the media-CDN and Iran domain servers, then the plain default
        // servers.
        val servers = SiteRulesRouting.dnsServers(siteRules) ?: buildJsonArray {
            if (fakeDnsAntiPoison) add(JsonPrimitive("fakedns"))
            if (mediaCdnDnsBoost) {
                add(buildJsonObject {
                    // Media hosts resolve through the first tunnel DNS server.
                    put("address", VpnTunDefaults.dnsServers.first())
                    put("domains", strings(MEDIA_CDN_PROXY_DOMAINS))
                })
            }
            if (iranSmartRouting) {
                add(buildJsonObject {
                    // .ir names use the first direct DNS server. skipFallback keeps that server
                    // out of fallback lookups for other names.
                    put("address", VpnTunDefaults.directDnsServers.first())
                    put("domains", strings(listOf("domain:ir")))
                    put("skipFallback", true)
                })
            }
            VpnTunDefaults.dnsServers.forEach { add(JsonPrimitive(it)) }
        }
        put("servers", servers)
        // UseIP asks for both IPv4 and IPv6 answers.
        put("queryStrategy", "UseIP")
    }

    /**
     * Xray applies the first rule that matches, so order matters. The order is: DNS interception,
     * the app's own proxy, excluded apps, site-rules head rules, the Off-mode private, Iran and
     * QUIC rules, the catch-all proxy, then the site-rules tail rules.
     */
    private fun rules(
        siteRules: SiteRulesSpec,
        iranSmartRouting: Boolean,
        blockQuic: Boolean,
        excludedApps: Set<String>,
    ): List<JsonObject> = buildList {
        // Lookups sent to the tunnel's DNS addresses are answered by Xray's DNS.
        add(rule(DNS_TAG) {
            // Only tunnel traffic to port 53 of the tunnel's DNS addresses is handed to the
            // dns-out outbound.
            put("inboundTag", strings(listOf(TUN_TAG)))
            put("ip", strings(VpnTunDefaults.builderDnsServers))
            put("port", "53")
        })
        // Traffic from the app's SOCKS inbound goes to proxy before any exclusion or site rule can
        // send it direct or block it.
        add(rule(PROXY_TAG) { put("inboundTag", strings(listOf(APP_PROXY_TAG))) })
        // Excluded apps are sanitized and mapped to process names; when none remain, no process
        // rule is written.
        val processes = SplitTunnelExclusions.processNames(SplitTunnelExclusions.sanitize(excludedApps))
        if (processes.isNotEmpty()) {
            add(rule(DIRECT_TAG) {
                put("inboundTag", strings(listOf(TUN_TAG)))
                put("process", strings(processes))
            })
        }
        addAll(SiteRulesRouting.headRules(siteRules, blockQuic))
        // The built-in private, Iran and QUIC rules apply only when site rules are off; other
        // modes get their routing from the head and tail rules.
        if (siteRules.mode == SiteRulesMode.Off) {
            add(rule(DIRECT_TAG) { put("ip", strings(listOf("geoip:private"))) })
            if (iranSmartRouting) {
                add(rule(DIRECT_TAG) { put("domain", strings(listOf("domain:ir", "geosite:category-ir"))) })
                add(rule(DIRECT_TAG) { put("ip", strings(listOf("geoip:ir"))) })
            }
            if (blockQuic) {
                // Meta keeps QUIC: its traffic is proxied before the block rule can match.
                add(rule(PROXY_TAG) {
                    put("network", "udp")
                    put("port", "443")
                    put("domain", strings(META_QUIC_ALLOW_DOMAINS))
                })
                add(rule(PROXY_TAG) {
                    put("network", "udp")
                    put("port", "443")
                    put("ip", strings(META_QUIC_ALLOW_IPS))
                })
                // This block covers only tunnel traffic, so UDP 443 from the app-proxy inbound was
                // already routed by the earlier rule.
                add(rule(BLOCK_TAG) {
                    put("inboundTag", strings(listOf(TUN_TAG)))
                    put("network", "udp")
                    put("port", "443")
                })
            }
        }
        // OnlyListed gets no catch-all to proxy here, so unlisted traffic goes on to the tail
        // rules instead.
        if (siteRules.mode != SiteRulesMode.OnlyListed) {
            add(rule(PROXY_TAG) { put("network", "tcp,udp") })
        }
        addAll(SiteRulesRouting.tailRules(siteRules))
    }

    /**
     * Every rule is a field rule, with the match conditions written between the type and the
     * outboundTag.
     */
    private fun rule(outbound: String, match: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): JsonObject =
        buildJsonObject {
            put("type", "field")
            match()
            put("outboundTag", outbound)
        }

    /** A TLS stream whose ClientHello leaves through the fragmenting freedom outbound. */
    private fun masked(stream: JsonObject, variant: FinalMaskVariant): JsonObject {
        val out = stream.toMutableMap()
        // The dial goes through the fragment outbound that fromRuntimeConfig adds whenever masking
        // is on.
        out["sockopt"] = buildJsonObject { put("dialerProxy", FRAGMENT_TAG) }
        // The unsafe variant only tries an experimental fingerprint; certificate checks stay on.
        if (variant == FinalMaskVariant.FinalMaskUnsafe) {
            // Existing TLS settings are kept and only the fingerprint is overwritten; orEmpty
            // covers a stream without tlsSettings.
            val tls = (stream["tlsSettings"] as? JsonObject).orEmpty().toMutableMap()
            tls["fingerprint"] = JsonPrimitive("randomized")
            out["tlsSettings"] = JsonObject(tls)
        }
        return JsonObject(out)
    }

    // ── Share-URI parsing ──────────────────────────────────────────────────────

    private class Link(
        val protocol: VpnProtocol,
        val route: VpnRoute,
        val outboundProtocol: String,
        val settings: JsonObject,
        val stream: JsonObject?,
        val mux: JsonObject? = null,
        val muxAllowed: Boolean = true,
    )

    /**
     * Holds the scheme, the decoded user part, the lowercased host, the port and the query
     * parameters of an authority-style URI.
     */
    private class Parts(val scheme: String, val user: String, val host: String, val port: Int, val query: Map<String, String>)

    private fun parse(uri: String): Link {
        /**
         * The scheme is matched without regard to case. A string without :// has an empty scheme
         * and fails the require with IllegalArgumentException.
         */
        val scheme = uri.substringBefore("://", "").lowercase(Locale.ROOT)
        require(scheme in SCHEMES) { "Unsupported VPN config" }
        return when (scheme) {
            "vless" -> vless(parts(uri))
            "vmess" -> vmess(uri)
            "trojan" -> trojan(parts(uri))
            "ss" -> shadowsocks(uri)
            else -> wireguard(parts(uri))
        }
    }

    /**
     * Throws IllegalArgumentException when the @, a valid host and port, or a non-blank user is
     * missing.
     */
    private fun parts(uri: String): Parts {
        val scheme = uri.substringBefore("://").lowercase(Locale.ROOT)
        // The part after # is a display name and is ignored; the authority ends at the first ? or
        // /.
        val rest = uri.substringAfter("://").substringBefore("#")
        val authority = rest.substringBefore("?").substringBefore("/")
        val query = rest.substringAfter("?", "").parseVpnConfigQueryParams()
        require(authority.contains('@')) { "VPN config URI has no credentials" }
        // The user part is everything before the last @, percent-decoded, so an @ inside it
        // survives.
        val user = decode(authority.substringBeforeLast('@'))
        val hostPort = authority.substringAfterLast('@')
        val host: String
        val portText: String
        // For an authority such as id@[x::y]:443, the host is x::y and the port is 443. Otherwise
        // the text after the last colon is the port: host:8443 gives 8443, and a host with no port
        // fails the check below.
        if (hostPort.startsWith("[")) {
            host = hostPort.substringAfter('[').substringBefore(']')
            portText = hostPort.substringAfter("]:", "")
        } else {
            host = hostPort.substringBeforeLast(':')
            portText = hostPort.substringAfterLast(':', "")
        }
        val port = portText.toIntOrNull()
        // A blank host, or a port that is missing, non-numeric or outside 1..65535, throws.
        require(host.isNotBlank() && port != null && port in 1..65535) { "VPN config URI has no valid server address" }
        require(user.isNotBlank()) { "VPN config URI has no credentials" }
        return Parts(scheme, user, host.lowercase(Locale.ROOT), port, query)
    }

    private fun vless(p: Parts): Link {
        // VLESS defaults to no security when the link names none.
        val security = p.query.firstVpnQueryValue("security")?.lowercase(Locale.ROOT) ?: "none"
        val flow = p.query.firstVpnQueryValue("flow")
        val stream = stream(p.query, security, p.host)
        // REALITY marks the profile VlessReality; every other security, tls and none included,
        // gives VlessWsCdn.
        val protocol = if (security == "reality") VpnProtocol.VlessReality else VpnProtocol.VlessWsCdn
        val settings = buildJsonObject {
            put("vnext", JsonArray(listOf(buildJsonObject {
                put("address", p.host)
                put("port", p.port)
                put("users", JsonArray(listOf(buildJsonObject {
                    put("id", p.user)
                    put("encryption", p.query.firstVpnQueryValue("encryption") ?: "none")
                    flow?.let { put("flow", it) }
                })))
            })))
        }
        // muxAllowed is false when a flow is set, so the feed mux is never added on top of a flow.
        return Link(protocol, route(p.host, p.port, p.query, security), "vless", settings, stream.json, stream.mux, flow == null)
    }

    private fun trojan(p: Parts): Link {
        // Trojan defaults to TLS when the link names no security.
        val security = p.query.firstVpnQueryValue("security")?.lowercase(Locale.ROOT) ?: "tls"
        val stream = stream(p.query, security, p.host)
        val settings = buildJsonObject {
            put("servers", JsonArray(listOf(buildJsonObject {
                put("address", p.host)
                put("port", p.port)
                put("password", p.user)
            })))
        }
        return Link(VpnProtocol.TrojanTls, route(p.host, p.port, p.query, security), "trojan", settings, stream.json, stream.mux)
    }

    private fun vmess(uri: String): Link {
        val payload = uri.substringAfter("://").substringBefore("#").trim()
        // VMess carries a base64 JSON object instead of an authority; a payload that is not base64
        // or not an object throws.
        val json = decodeBase64(payload)?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
            ?: throw IllegalArgumentException("VPN config URI is malformed")
        // Reads a primitive value as trimmed text; missing, null, non-primitive and blank values
        // all count as absent.
        fun field(key: String): String? = (json[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
        val host = field("add")?.lowercase(Locale.ROOT)
        val port = field("port")?.toIntOrNull()
        val id = field("id")
        require(host != null && port != null && port in 1..65535 && id != null) { "VPN config URI has no valid server address" }
        // The JSON keys are mapped onto the query names the other schemes use, so stream() and
        // route() can read them. For example, net grpc with path svc gives type grpc, path svc and
        // servicename svc.
        val query = buildMap {
            put("type", field("net") ?: "tcp")
            field("type")?.let { put("headertype", it) }
            field("host")?.let { put("host", it) }
            field("path")?.let { put("path", it) }
            field("sni")?.let { put("sni", it) }
            field("alpn")?.let { put("alpn", it) }
            field("fp")?.let { put("fp", it) }
            if (field("net") == "grpc") field("path")?.let { put("servicename", it) }
        }
        // Only a tls value of "tls", in any case, turns on TLS; every other value means none, so
        // VMess never gets REALITY.
        val security = if (field("tls")?.lowercase(Locale.ROOT) == "tls") "tls" else "none"
        val stream = stream(query, security, host)
        val settings = buildJsonObject {
            put("vnext", JsonArray(listOf(buildJsonObject {
                put("address", host)
                put("port", port)
                put("users", JsonArray(listOf(buildJsonObject {
                    put("id", id)
                    // alterId defaults to 0 and security to auto when the field is absent; an
                    // unparsable aid also gives 0.
                    put("alterId", field("aid")?.toIntOrNull() ?: 0)
                    put("security", field("scy") ?: "auto")
                })))
            })))
        }
        return Link(VpnProtocol.Vmess, route(host, port, query, security), "vmess", settings, stream.json, stream.mux)
    }

    private fun shadowsocks(uri: String): Link {
        val rest = uri.substringAfter("://").substringBefore("#")
        val main = rest.substringBefore("?")
        // SIP002 (base64 "method:password"@host:port) or the legacy whole-base64 form.
        val full = if (main.contains('@')) {
            main.substringBeforeLast('@') + "@" + main.substringAfterLast('@').substringBefore("/")
        } else {
            // Legacy form: the whole part is decoded and used if it holds an @. Otherwise the part
            // before / is decoded, and failing that it is taken raw.
            decodeBase64(main)?.takeIf { it.contains('@') }
                ?: decodeBase64(main.substringBefore("/")) ?: main.substringBefore("/")
        }
        val userInfo = full.substringBeforeLast('@')
        // A plain method:password, percent-decoded, is used as is; otherwise the user part is
        // base64, for instance of aes-128-gcm:pw. A failed decode leaves empty credentials, and
        // the require below throws.
        val credentials = if (userInfo.contains(':')) decode(userInfo) else decodeBase64(decode(userInfo)) ?: ""
        val method = credentials.substringBefore(':', "").trim()
        // The password is everything after the first colon, so colons inside it are kept.
        val password = credentials.substringAfter(':', "")
        require(method.isNotEmpty() && password.isNotEmpty()) { "VPN config URI has no credentials" }
        val p = parts("ss://x@" + full.substringAfterLast('@'))
        val settings = buildJsonObject {
            put("servers", JsonArray(listOf(buildJsonObject {
                put("address", p.host)
                put("port", p.port)
                put("method", method)
                put("password", password)
            })))
        }
        // Shadowsocks has no stream settings, so it gets TCP route metadata and is never masked.
        val route = VpnRoute(host = p.host, port = p.port, transport = "tcp")
        return Link(VpnProtocol.Shadowsocks, route, "shadowsocks", settings, null)
    }

    private fun wireguard(p: Parts): Link {
        // The peer public key may come under publickey, public_key or pbk; parsing throws without
        // it.
        val publicKey = p.query.firstVpnQueryValue("publickey", "public_key", "pbk")
        require(publicKey != null) { "WireGuard config has no peer public key" }
        // address or ip is a comma list with blanks dropped; when neither is given, a fixed
        // default address is used.
        val addresses = p.query.firstVpnQueryValue("address", "ip")
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: listOf("10.0.0.2/32")
        val settings = buildJsonObject {
            put("secretKey", p.user)
            put("address", strings(addresses))
            p.query.firstVpnQueryValue("mtu")?.toIntOrNull()?.let { put("mtu", it) }
            // Values that are not integers are skipped, so reserved=1,x,3 gives [1, 3].
            p.query.firstVpnQueryValue("reserved")?.let { reserved ->
                put("reserved", JsonArray(reserved.split(',').mapNotNull { it.trim().toIntOrNull()?.let(::JsonPrimitive) }))
            }
            put("peers", JsonArray(listOf(buildJsonObject {
                put("publicKey", publicKey)
                p.query.firstVpnQueryValue("presharedkey", "psk")?.let { put("preSharedKey", it) }
                // An IPv6 host is bracketed again for the endpoint: host a::b on port 51820 gives
                // [a::b]:51820.
                put("endpoint", (if (':' in p.host) "[${p.host}]" else p.host) + ":${p.port}")
            })))
        }
        val route = VpnRoute(host = p.host, port = p.port, transport = "wireguard")
        // Without stream settings, and with muxAllowed false, neither masking nor the feed mux
        // applies to WireGuard.
        return Link(VpnProtocol.WireGuard, route, "wireguard", settings, null, muxAllowed = false)
    }

    /**
     * SNI comes from sni or servername, and falls back to the host header only for tls. The path
     * gets a leading slash except on grpc: path ws on a ws link becomes /ws, while servicename svc
     * stays svc.
     */
    private fun route(host: String, port: Int, query: Map<String, String>, security: String): VpnRoute =
        VpnRoute(
            host = host,
            port = port,
            transport = network(query),
            sni = query.firstVpnQueryValue("sni", "servername")
                ?: query.firstVpnQueryValue("host", "authority").takeIf { security == "tls" },
            path = query.firstVpnQueryValue("path", "servicename")
                ?.let { if (it.startsWith("/") || network(query) == "grpc") it else "/$it" },
        )

    /**
     * websocket becomes ws and http becomes h2, and no type means tcp. Other values pass through
     * lowercased, and stream() rejects the unknown ones.
     */
    private fun network(query: Map<String, String>): String =
        when (val type = query.firstVpnQueryValue("type", "network")?.lowercase(Locale.ROOT) ?: "tcp") {
            "websocket" -> "ws"
            "http" -> "h2"
            else -> type
        }

    private class Stream(val json: JsonObject, val mux: JsonObject?)

    /**
     * Throws IllegalArgumentException for an unknown transport or security. xdrive is the only
     * transport that also yields a mux.
     */
    private fun stream(query: Map<String, String>, security: String, serverHost: String): Stream {
        val network = network(query)
        /**
         * The host header, from host or authority, feeds the ws, httpupgrade, xhttp, h2 and
         * HTTP-header TCP settings, as well as the TLS server name fallback.
         */
        val hostHeader = query.firstVpnQueryValue("host", "authority")
        val path = query.firstVpnQueryValue("path")
        var mux: JsonObject? = null
        val json = buildJsonObject {
            put("network", network)
            put("security", security)
            when (network) {
                "ws" -> put("wsSettings", buildJsonObject {
                    put("path", path ?: "/")
                    hostHeader?.let { put("host", it) }
                })
                "httpupgrade" -> put("httpupgradeSettings", buildJsonObject {
                    put("path", path ?: "/")
                    hostHeader?.let { put("host", it) }
                })
                "xhttp", "splithttp" -> put("xhttpSettings", buildJsonObject {
                    put("path", path ?: "/")
                    hostHeader?.let { put("host", it) }
                    query.firstVpnQueryValue("mode")?.let { put("mode", it) }
                })
                "grpc" -> put("grpcSettings", buildJsonObject {
                    put("serviceName", query.firstVpnQueryValue("servicename", "path").orEmpty())
                    if (query.firstVpnQueryValue("mode") == "multi") put("multiMode", true)
                })
                "h2" -> put("httpSettings", buildJsonObject {
                    put("path", path ?: "/")
                    // h2 takes a comma list of hosts, trimmed, as an array.
                    hostHeader?.let { put("host", strings(it.split(',').map(String::trim))) }
                })
                "kcp" -> put("kcpSettings", buildJsonObject {
                    put("header", buildJsonObject { put("type", query.firstVpnQueryValue("headertype") ?: "none") })
                    query.firstVpnQueryValue("seed")?.let { put("seed", it) }
                })
                "xdrive" -> {
                    // xdrive settings come from the xd parameter. They always bring a mux, whose
                    // concurrency XdriveTransport derives from the mux parameter.
                    put("xdriveSettings", XdriveTransport.decodeSettings(query.firstVpnQueryValue("xd")))
                    mux = buildJsonObject {
                        put("enabled", true)
                        put("concurrency", XdriveTransport.muxConcurrency(query.firstVpnQueryValue("mux")))
                    }
                }
                "tcp", "raw" -> if (query.firstVpnQueryValue("headertype") == "http") {
                    put("tcpSettings", buildJsonObject {
                        put("header", buildJsonObject {
                            put("type", "http")
                            put("request", buildJsonObject {
                                put("path", strings(listOf(path ?: "/")))
                                hostHeader?.let { h ->
                                    put("headers", buildJsonObject { put("Host", strings(h.split(',').map(String::trim))) })
                                }
                            })
                        })
                    })
                }
                else -> throw IllegalArgumentException("Unsupported VPN transport")
            }
            // The TLS server name falls back from sni or servername to the host header, then to
            // the server host. REALITY skips the host header step.
            val sni = query.firstVpnQueryValue("sni", "servername") ?: hostHeader ?: serverHost
            val fingerprint = query.firstVpnQueryValue("fp")
            val alpn = query.firstVpnQueryValue("alpn")?.split(',')?.map(String::trim)?.filter(String::isNotEmpty)
            when (security) {
                "tls" -> put("tlsSettings", buildJsonObject {
                    put("serverName", sni)
                    fingerprint?.let { put("fingerprint", it) }
                    alpn?.let { put("alpn", strings(it)) }
                    // allowInsecure is written only when allowinsecure or insecure is exactly 1.
                    if (query.firstVpnQueryValue("allowinsecure", "insecure") == "1") put("allowInsecure", true)
                    query.firstVpnQueryValue("ech")?.let { put("echConfigList", it) }
                })
                "reality" -> put("realitySettings", buildJsonObject {
                    val publicKey = query.firstVpnQueryValue("pbk", "publickey")
                    // REALITY needs pbk or publickey. shortId defaults to empty and fingerprint to
                    // chrome.
                    require(publicKey != null) { "REALITY config has no public key" }
                    put("serverName", query.firstVpnQueryValue("sni", "servername") ?: serverHost)
                    put("publicKey", publicKey)
                    put("shortId", query.firstVpnQueryValue("sid", "shortid").orEmpty())
                    put("fingerprint", fingerprint ?: "chrome")
                    query.firstVpnQueryValue("spx", "spiderx")?.let { put("spiderX", it) }
                })
                "none" -> Unit
                else -> throw IllegalArgumentException("Unsupported VPN security")
            }
        }
        return Stream(json, mux)
    }

    /**
     * Percent-decodes as UTF-8 after escaping +, so a literal + stays + instead of turning into a
     * space; undecodable input comes back unchanged.
     */
    private fun decode(value: String): String =
        runCatching { URLDecoder.decode(value.replace("+", "%2B"), Charsets.UTF_8) }.getOrDefault(value)

    private fun decodeBase64(value: String): String? {
        // Accepts both the URL-safe and the standard alphabet, with or without padding. - and _
        // become + and /, and padding is stripped and rebuilt: 6 characters get (4 - 6 % 4) % 4 =
        // 2 '=', while 8 get none.
        val normalized = value.trim().replace('-', '+').replace('_', '/').trimEnd('=')
        if (normalized.isEmpty()) return null
        val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
        // Any decoding error gives null; bytes that are not valid UTF-8 still decode, with
        // replacement characters.
        return runCatching { Base64.getDecoder().decode(padded).toString(Charsets.UTF_8) }.getOrNull()
    }

    private fun strings(values: List<String>): JsonArray = JsonArray(values.map { JsonPrimitive(it) })

    /**
     * Lets a missing tlsSettings be treated as an empty map.
     */
    private fun JsonObject?.orEmpty(): Map<String, JsonElement> = this ?: emptyMap()
}
