package com.veldario.vpn.ui.screens

import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.model.VpnProtocol
import com.veldario.vpn.core.network.LiveConnectionMeasurement
import com.veldario.vpn.core.vpn.VerifiedEgress
import com.veldario.vpn.ui.components.uiSafeDisplayText
import java.util.Locale

private fun serverSubtitle(server: Subscription, languageTag: String): String {
    // Tries the server name, region, SNI and host together, so a country can be found even when
    // the region is empty.
    val country = CountryResolver.resolve(server.name, server.region, server.route?.sni, server.route?.host)
    val location = if (country.isKnown) country.displayName(languageTag) else uiSafeDisplayText(server.region, if (languageTag == "fa") "جهانی" else "Global")
    return "$location · ${vpnProtocolLabel(server.protocol)}"
}

/**
 * Null and any protocol not listed here both show "Automatic".
 */
fun vpnProtocolLabel(protocol: VpnProtocol?): String = when (protocol) {
    VpnProtocol.VLESS_REALITY -> "VLESS Reality"
    VpnProtocol.VLESS_CDN -> "VLESS CDN"
    VpnProtocol.TROJAN_TLS -> "Trojan TLS"
    VpnProtocol.VMESS -> "VMess"
    VpnProtocol.SHADOWSOCKS -> "Shadowsocks"
    VpnProtocol.WIREGUARD -> "WireGuard"
    else -> "Automatic"
}

fun connectionMetrics(
    vpnState: VpnUiState,
    active: Subscription?,
    measurement: LiveConnectionMeasurement?,
    languageTag: String = "en",
    proxyDelayMillis: Long? = null,
    smoothPing: (Long?) -> Long? = { it },
): ConnectionMetrics {
    // Only the connected branch without a measurement reads this; the measurement branch repeats
    // the connected check on the raw delay.
    val preciseLivePing = proxyDelayMillis
        ?.takeIf { vpnState == VpnUiState.Connected }
        ?.toString()
    // Branch order matters: with no active server the result is always dashes, even while a
    // measurement or proxy delay exists.
    return when {
        active == null -> ConnectionMetrics("-", "", "-", "", "-", "")
        measurement != null -> {
            // Fall back to the proxy delay only while connected.
            val displayedPing = measurement.pingMillis
                ?: proxyDelayMillis?.takeIf { vpnState == VpnUiState.Connected }
            // Smoothing runs after the fallback, so a proxy delay that stands in for a missing
            // measured ping is smoothed too. A null result shows a timeout label with an empty
            // unit.
            val smoothedPing = smoothPing(displayedPing)
            val ping = smoothedPing?.toString() ?: languageAwareText(languageTag, "تایم اوت", "timeout")
            ConnectionMetrics(
                pingValue = ping,
                pingUnit = if (smoothedPing != null) "ms" else "",
                downloadValue = measurement.downloadBytesPerSecond?.let(::formatSpeed) ?: liveCheckingLabel(languageTag),
                downloadUnit = measurement.downloadBytesPerSecond?.let(::speedUnit) ?: "",
                uploadValue = measurement.uploadBytesPerSecond?.let(::formatSpeed) ?: liveCheckingLabel(languageTag),
                uploadUnit = measurement.uploadBytesPerSecond?.let(::speedUnit) ?: "",
            )
        }
        vpnState == VpnUiState.Connected -> {
            ConnectionMetrics(
                pingValue = preciseLivePing ?: "...",
                pingUnit = "ms",
                downloadValue = "...",
                downloadUnit = "",
                uploadValue = "...",
                uploadUnit = "",
            )
        }
        else -> ConnectionMetrics("-", "", "-", "", "-", "")
    }
}

fun verifiedEgressLabel(egress: VerifiedEgress?, languageTag: String): String {
    if (egress == null) {
        return languageAwareText(
            languageTag = languageTag,
            fa = "در انتظار تأیید خروجی",
            en = "Egress proof pending",
        )
    }
    val country = CountryResolver.byCode(egress.countryCode)
    // An unresolved country code falls back to the name carried in the egress.
    val safeCountry = if (country.isKnown) country.displayName(languageTag) else egress.countryName
    val prefix = when (egress.source) {
        "system_download" -> languageAwareText(
            languageTag = languageTag,
            fa = "خروجی دستگاه تأیید شد",
            en = "Verified device egress",
        )
        "proxy_reachability" -> languageAwareText(
            languageTag = languageTag,
            fa = "ترافیک از تونل تأیید شد",
            en = "Traffic verified through tunnel",
        )
        "xray_outbound" -> languageAwareText(languageTag, "تأیید شده با Xray", "Verified via Xray")
        else -> languageAwareText(languageTag, "تأیید شده", "Verified")
    }
    // A blank IP drops the separator as well, so the label ends at the country.
    val safeIp = if (egress.ip.isBlank()) "" else " · ${egress.ip}"
    return "$prefix: $safeCountry$safeIp"
}

/**
 * Speeds use decimal steps (1000), unlike traffic amounts, which use 1024. For example, 1_500_000
 * gives "1.5" and 2_500 gives "3". These thresholds must match speedUnit so the number and its
 * unit agree.
 */
private fun formatSpeed(bytesPerSecond: Long): String {
    val value = bytesPerSecond.coerceAtLeast(0).toDouble()
    return when {
        value >= 1_000_000 -> String.format(Locale.US, "%.1f", value / 1_000_000.0)
        value >= 1_000 -> String.format(Locale.US, "%.0f", value / 1_000.0)
        else -> value.toLong().toString()
    }
}

/**
 * Uses the same decimal thresholds as formatSpeed, so 1_500_000 pairs with "MB/s". Negative input
 * is clamped to "B/s".
 */
private fun speedUnit(bytesPerSecond: Long): String {
    val value = bytesPerSecond.coerceAtLeast(0)
    return when {
        value >= 1_000_000 -> "MB/s"
        value >= 1_000 -> "KB/s"
        else -> "B/s"
    }
}

fun liveTrafficDisplay(
    vpnState: VpnUiState,
    active: Subscription?,
    measurement: LiveConnectionMeasurement?,
    languageTag: String = "en",
): LiveTrafficDisplay {
    return when {
        active == null -> {
            LiveTrafficDisplay(
                status = languageAwareText(languageTag, "سرویسی انتخاب نشده", "No service selected"),
                downloaded = "-",
                uploaded = "-",
                total = "0 B",
            )
        }
        measurement != null -> {
            val downloaded = formatTrafficAmount(measurement.sessionRxBytes, languageTag)
            val uploaded = formatTrafficAmount(measurement.sessionTxBytes, languageTag)
            LiveTrafficDisplay(
                status = languageAwareText(languageTag, "شمارنده های زنده", "Live counters"),
                downloaded = downloaded,
                uploaded = uploaded,
                total = formatTrafficTotal(measurement.sessionRxBytes, measurement.sessionTxBytes, languageTag),
            )
        }
        vpnState == VpnUiState.Connected -> {
            LiveTrafficDisplay(
                status = languageAwareText(languageTag, "شروع شمارنده ها", "Starting counters"),
                downloaded = "...",
                uploaded = "...",
                total = "...",
            )
        }
        else -> {
            LiveTrafficDisplay(
                status = languageAwareText(languageTag, "متصل نیست", "Not connected"),
                downloaded = "-",
                uploaded = "-",
                total = "0 B",
            )
        }
    }
}

fun endpointLabel(profile: VpnProfile?, languageTag: String = "en"): String {
    val fallback = languageAwareText(languageTag, "انتخاب نشده", "Not selected")
    val route = profile?.route ?: return fallback
    // A host that is blank after trimming counts as no selection.
    val host = route.host.trim().ifBlank { return fallback }
    val port = route.port
    // A port outside 1..65535, such as 0, is left out, so only the host is shown.
    return if (port in 1..65535) "$host:$port" else host
}

fun sessionTimeLabel(
    vpnState: VpnUiState,
    measurement: LiveConnectionMeasurement?,
    languageTag: String = "en",
): String = when {
    // A measurement takes priority over the connection state, so the elapsed time is shown
    // whenever counters exist.
    measurement != null -> formatSessionDuration(measurement.sessionDurationMillis)
    vpnState == VpnUiState.Connected -> languageAwareText(languageTag, "در حال شروع", "Starting")
    else -> languageAwareText(languageTag, "متصل نیست", "Not connected")
}

/**
 * Always shown in GB with two decimals. For example, 536_870_912 bytes gives "0.50 GB".
 */
fun shortTrafficLabel(bytes: Long): String {
    return String.format(Locale.US, "%.2f GB", bytes.coerceAtLeast(0) / 1_073_741_824.0)
}

/**
 * If either counter is null, the total shows the checking label instead of a partial sum.
 */
fun formatTrafficTotal(
    rxBytes: Long?,
    txBytes: Long?,
    languageTag: String = "en",
): String {
    return if (rxBytes == null || txBytes == null) liveCheckingLabel(languageTag)
    else formatTrafficAmount(rxBytes + txBytes, languageTag)
}

/**
 * Uses binary steps: 1_536 gives "1.5 KB" and 1_048_576 gives "1.00 MB". Null means the value is
 * not known yet and shows the checking label. Negative input shows "0 B".
 */
fun formatTrafficAmount(
    bytes: Long?,
    languageTag: String = "en",
): String {
    if (bytes == null) return liveCheckingLabel(languageTag)
    val value = bytes.coerceAtLeast(0)
    return when {
        value >= 1_073_741_824 -> String.format(Locale.US, "%.2f GB", value / 1_073_741_824.0)
        value >= 1_048_576 -> String.format(Locale.US, "%.2f MB", value / 1_048_576.0)
        value >= 1_024 -> String.format(Locale.US, "%.1f KB", value / 1_024.0)
        else -> "$value B"
    }
}

fun liveCheckingLabel(languageTag: String = "en"): String {
    return languageAwareText(languageTag, "در حال بررسی", "Checking")
}

/**
 * Hours are not wrapped at 24. For example, 3_725_000 ms gives "1:02:05", while 65_000 ms gives
 * "01:05".
 */
private fun formatSessionDuration(durationMillis: Long): String {
    val totalSeconds = (durationMillis.coerceAtLeast(0) / 1_000).coerceAtLeast(0)
    val hours = totalSeconds / 3_600
    val minutes = (totalSeconds % 3_600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }
}

/**
 * This is the clipboard extra key Android reads to treat copied content as sensitive.
 */
fun sensitiveClipboardExtraKey(): String {
    return "android.content.extra.IS_SENSITIVE"
}
