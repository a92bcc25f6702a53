package com.veldario.vpn.ui.settings

import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.network.tcpConnectLatencyMillis
import com.veldario.vpn.core.vpn.UdpTransports

/**
 * Measures the TCP connect latency of one sibling's route; null when it has
 * no route or its transport has no TCP endpoint.
 */
internal suspend fun routeLatency(sibling: Subscription): Pair<String?, Long?> =
    sibling.id to sibling.route
        ?.takeUnless { UdpTransports.hasNoTcpEndpoint(it.transport) }
        ?.let { tcpConnectLatencyMillis(it.host, it.port, 1500) }
