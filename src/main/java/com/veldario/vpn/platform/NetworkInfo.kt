package com.veldario.vpn.platform

import com.veldario.vpn.core.engine.EngineNetwork
import com.veldario.vpn.core.telemetry.LinkLabel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Tracks the current network state. */
object NetworkInfo {
    private val _state = MutableStateFlow<EngineNetwork?>(null)
    val state: StateFlow<EngineNetwork?> = _state.asStateFlow()

    val last: EngineNetwork?
        get() = _state.value

    /** Records the latest reported network state. */
    fun update(network: EngineNetwork) {
        _state.value = network
    }

    /**
     * `unknown` means no network update has arrived yet; `offline` means the last update
     * reported no usable network.
     */
    fun networkType(): String {
        // last is read once, so the checks below see one consistent snapshot.
        val n = last ?: return "unknown"
        // Checked before kind, so an offline "wifi" or "ethernet" network reports "offline".
        if (!n.online) return "offline"
        return when (n.kind) {
            "ethernet" -> "ethernet"
            "wifi" -> "wifi"
            "none" -> "offline"
            else -> "other"
        }
    }

    /**
     * networkType() refined with two link facts — MTU and phone sharing (a tether adapter or a
     * phone-hotspot subnet) — via [LinkLabel]. Kinds that [LinkLabel] doesn't refine pass
     * through unchanged.
     *
     * The facts are cached per network: one interface probe when the network changes,
     * a field read in between.
     */
    fun telemetryLabel(): String {
        val kind = networkType()
        val cur = last ?: return kind
        if (!LinkLabel.refines(kind)) return kind
        // Reused only while the cached network equals the current one; concurrent callers may each
        // probe, and the last write wins.
        val facts = linkFacts?.takeIf { it.network == cur }
            ?: readLinkFacts(cur).also { linkFacts = it }
        return LinkLabel.of(kind, facts.mtu, facts.phoneShared)
    }

    private class LinkFacts(val network: EngineNetwork, val mtu: Int?, val phoneShared: Boolean)
    @Volatile private var linkFacts: LinkFacts? = null

    private fun readLinkFacts(network: EngineNetwork): LinkFacts = runCatching {
        // A missing or non-positive index gives no MTU and no phone sharing.
        val idx = network.interfaceIndex?.takeIf { it > 0 }
            ?: return@runCatching LinkFacts(network, null, false)
        val nic = java.net.NetworkInterface.getByIndex(idx)
            ?: return@runCatching LinkFacts(network, null, false)
        val mtu = runCatching { nic.mtu }.getOrNull()
        val tether = LinkLabel.isTetherAdapter(nic.displayName.orEmpty())
        // The hotspot subnet test is made only for wifi and only on IPv4 addresses.
        val hotspot = network.kind == "wifi" && nic.inetAddresses.asSequence().any {
            it is java.net.Inet4Address && LinkLabel.inPhoneHotspotSubnet(it.address)
        }
        LinkFacts(network, mtu, tether || hotspot)
    }.getOrElse { LinkFacts(network, null, false) }

    /** Online per the last OS report; falls back to local adapters when no report has arrived. */
    fun isOnline(): Boolean = last?.online ?: localAdaptersUp()

    /**
     * Whether any local adapter looks usable: up, not loopback or virtual, not a tunnel adapter
     * (display name matched case-insensitively against [TUNNEL_ADAPTERS]), and holding an address
     * that is neither loopback nor link-local. If enumeration fails this reports true (fail-open).
     */
    fun localAdaptersUp(): Boolean = runCatching {
        // One adapter passing every check is enough for true.
        java.net.NetworkInterface.getNetworkInterfaces().asSequence().any { nic ->
            nic.isUp && !nic.isLoopback && !nic.isVirtual &&
                TUNNEL_ADAPTERS.none { (nic.displayName ?: "").contains(it, ignoreCase = true) } &&
                nic.inetAddresses.asSequence().any { !it.isLoopbackAddress && !it.isLinkLocalAddress }
        }
    }.getOrDefault(true)
}
