/*
 * Decides whether a VLESS or Trojan profile may get a final-mask variant, and builds the probing
 * list from that. `eligibility` reads the first supported Xray URI in `rawConfig` and checks, in
 * order, scheme, TLS security, absence of `ech`/`fm`/`cs`, a CDN transport, and present sni, host
 * and path. `expand` resets every profile to a Control copy, then adds masked copies of eligible
 * ones, in an order set by the mode. `runtimeCandidateKey` tells variants of the same profile id
 * apart.
 */
package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.config.firstVpnQueryValue
import com.veldario.vpn.core.config.parseVpnConfigQueryParamsOrNull
import com.veldario.vpn.core.model.FinalMaskMode
import com.veldario.vpn.core.model.FinalMaskVariant
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.model.VpnProtocol

/** Conservative CDN eligibility and deterministic paired-variant generation for final-mask probing. */
object FinalMaskPolicy {
    /**
     * Trojan is narrowed further to `ws` alone in `eligibility`.
     */
    private val CDN_TRANSPORTS = setOf("ws", "xhttp", "httpupgrade")

    data class Eligibility(
        val eligible: Boolean,
        val rejection: Rejection
    )

    enum class Rejection {
        NONE,
        UNSUPPORTED_PROTOCOL,
        REALITY_OR_NON_TLS,
        NON_CDN_TRANSPORT,
        MISSING_CDN_EVIDENCE,
        ECH_ROUTE,
        OWN_MASK
    }

    /**
     * The first failing check sets the rejection, so the order of these checks decides which
     * reason is reported.
     */
    fun eligibility(profile: VpnProfile): Eligibility {
        if (profile.protocol != VpnProtocol.VlessWsCdn && profile.protocol != VpnProtocol.TrojanTls) {
            return Eligibility(false, Rejection.UNSUPPORTED_PROTOCOL)
        }
        val candidate = XrayConfig.firstSupportedXrayUri(profile.rawConfig?.trim().orEmpty())
            ?: return Eligibility(false, Rejection.UNSUPPORTED_PROTOCOL)
        val scheme = candidate.substringBefore(":").lowercase()
        if (scheme != "vless" && scheme != "trojan") return Eligibility(false, Rejection.UNSUPPORTED_PROTOCOL)
        // A query that cannot be parsed counts as missing CDN evidence, not as an unsupported
        // protocol.
        val query =
            candidate.substringAfter("?", "").substringBefore("#").parseVpnConfigQueryParamsOrNull()
                ?: return Eligibility(false, Rejection.MISSING_CDN_EVIDENCE)
        // Without a `security` parameter, Trojan defaults to `tls` but VLESS defaults to `none`,
        // so a VLESS URI lacking `security=tls` is rejected as REALITY_OR_NON_TLS.
        val security = query.firstVpnQueryValue("security")?.lowercase() ?: if (scheme == "trojan") "tls" else "none"
        if (security != "tls") return Eligibility(false, Rejection.REALITY_OR_NON_TLS)
        if (query.firstVpnQueryValue("ech") != null) return Eligibility(false, Rejection.ECH_ROUTE)
        if (query.firstVpnQueryValue("fm") != null || query.firstVpnQueryValue("cs") != null) {
            return Eligibility(false, Rejection.OWN_MASK)
        }
        // The URI's `type`/`network` wins over the route transport; e.g. VLESS with `type=xhttp`
        // passes, while Trojan with `type=xhttp` is rejected.
        val transport = query.firstVpnQueryValue("type", "network") ?: profile.route.transport
        if (transport.lowercase() !in CDN_TRANSPORTS || (scheme == "trojan" && transport.lowercase() != "ws")) {
            return Eligibility(false, Rejection.NON_CDN_TRANSPORT)
        }
        val sni = query.firstVpnQueryValue("sni", "servername") ?: profile.route.sni
        // Unlike sni and path, host has no route fallback, so the URI itself must carry `host` or
        // `authority`.
        val host = query.firstVpnQueryValue("host", "authority")
        val path = query.firstVpnQueryValue("path") ?: profile.route.path
        if (sni.isNullOrBlank() || host.isNullOrBlank() || path.isNullOrBlank()) {
            return Eligibility(false, Rejection.MISSING_CDN_EVIDENCE)
        }
        return Eligibility(true, Rejection.NONE)
    }

    fun expand(
        profiles: List<VpnProfile>,
        enabled: Boolean,
        mode: FinalMaskMode,
        unsafeTls: Boolean
    ): List<VpnProfile> {
        // Incoming variants never carry over: every output starts as Control with finalMaskLastResort
        // cleared.
        val controls =
            profiles.map { it.copy(finalMaskVariant = FinalMaskVariant.Control, finalMaskLastResort = false) }
        if (!enabled || mode == FinalMaskMode.Control) return controls
        return when (mode) {
            // Smart appends masked copies after all controls, flagged as last resort; for [A
            // eligible, B not] the result is [A, B, A-mask].
            FinalMaskMode.Smart -> {
                val masked =
                    controls
                        .filter { eligibility(it).eligible }
                        .map {
                            it.copy(finalMaskVariant = FinalMaskVariant.FinalMask, finalMaskLastResort = true)
                        }
                controls + masked
            }
            else ->
                controls.flatMap { control ->
                    when {
                        !eligibility(control).eligible -> listOf(control)
                        else -> {
                            val masked =
                                control.copy(
                                    finalMaskVariant =
                                        if (unsafeTls) {
                                            FinalMaskVariant.FinalMaskUnsafe
                                        } else {
                                            FinalMaskVariant.FinalMask
                                        }
                                )
                            // Final-mask variant comes first, followed by its control.
                            listOf(masked, control)
                        }
                    }
                }
        }
    }

    /**
     * E.g. id `p1` with the FinalMask variant gives `p1:finalmask`, so a control and its masked
     * copy get distinct keys.
     */
    fun runtimeCandidateKey(profile: VpnProfile): String = "${profile.id}:${profile.finalMaskVariant.name.lowercase()}"
}
