/*
 * Turns connection state, live measurements and subscriptions into the strings, colors and charts
 * of the main connection screen. The pure formatters (metrics, traffic, session time, endpoint,
 * egress and server labels) feed ConnectionMetrics and LiveTrafficDisplay values. PerformanceStrip
 * keeps a rolling sample history per session and derives a ping color and a download surge counter
 * from each new measurement. It passes these to PerformanceStripContent, which lays out three
 * PerformanceMetric columns, each with a rolling value and a MiniSparkline. The sparkline and glow
 * drawers build their paths inside drawWithCache and read Animatable values only in onDrawBehind,
 * so animation frames redraw without recomposing. Beside the display code sit the update APK host
 * allow-list check, config copy and external-open helpers, and subscription grouping.
 */
package com.veldario.vpn.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.NetworkPing
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.brand.WindowsIdentity
import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.model.VpnProtocol
import com.veldario.vpn.core.network.LiveConnectionMeasurement
import com.veldario.vpn.core.vpn.VerifiedEgress
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.core.vpn.VpnConnectionSnapshot
import com.veldario.vpn.platform.Clipboard
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Links
import com.veldario.vpn.ui.components.uiSafeDisplayText
import com.veldario.vpn.ui.theme.LocalVeldarioTokens
import com.veldario.vpn.ui.theme.VeldarioTokens
import java.net.URI
import java.util.Locale
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * Built once, when the top-level properties initialize, from the current brand's English name.
 */
private val CONFIG_CLIP_LABEL = "${AppBrand.current.nameEn} VPN config"

// Clip description extra that marks copied content as sensitive.
private const val SENSITIVE_CLIP_EXTRA_KEY = "android.content.extra.IS_SENSITIVE"

/**
 * Upper bound on the rolling history in PerformanceStrip; once a 25th sample arrives, the oldest
 * is dropped, so each sparkline spans at most 24 samples.
 */
private const val SPARKLINE_WINDOW = 24

// Allow-list of hosts trusted to serve update APKs. Besides the fixed hosts, the
// https host of the configured update manifest base is accepted. Anything else is
// refused.
private val ALLOWED_UPDATE_APK_HOSTS: Set<String> = buildSet {
    // The set is built once, at initialization, so it reflects the brand and the update manifest
    // base as they were at that moment; isAllowedUpdateApkUrl compares lowercased hosts against it
    // for an exact match.
    add("app.vpnvendor.example")
    add("vpnvendor.example")
    // The manifest base is trimmed and parsed; a parse failure, a scheme other than https, a null
    // host or a blank host each add nothing, and the host is lowercased with Locale.US to match
    // the lookup's normalization.
    WindowsIdentity.current.updateManifestBase
        ?.let { runCatching { URI(it.trim()).takeIf { u -> "https".equals(u.scheme, true) }?.host }.getOrNull() }
        ?.lowercase(Locale.US)
        ?.takeIf { it.isNotBlank() }
        ?.let { add(it) }
    // The extra host is added only when the current brand's key equals the key of AppBrand.wedBaZ.
    if (AppBrand.current.key == AppBrand.wedBaZ.key) {
        add("partnerbrand.example")
    }
}

/**
 * Each token accessor reads LocalVeldarioTokens at its call site, so it can only be used during
 * composition and returns the nearest provided token set; supplying new tokens recomposes every
 * reader.
 */
private val VeldarioSurface: Color
    @Composable get() = LocalVeldarioTokens.current.surface

val VeldarioMuted: Color
    @Composable get() = LocalVeldarioTokens.current.muted

val VeldarioText: Color
    @Composable get() = LocalVeldarioTokens.current.text

val VeldarioLine: Color
    @Composable get() = LocalVeldarioTokens.current.line

val VeldarioAccent: Color
    @Composable get() = LocalVeldarioTokens.current.accent

private val VeldarioGradStart: Color
    @Composable get() = LocalVeldarioTokens.current.gradStart

private val VeldarioGradEnd: Color
    @Composable get() = LocalVeldarioTokens.current.gradEnd

val VeldarioSuccess: Color
    @Composable get() = LocalVeldarioTokens.current.success

val VeldarioWarning: Color
    @Composable get() = LocalVeldarioTokens.current.warning

val VeldarioRed: Color
    @Composable get() = LocalVeldarioTokens.current.red

val VeldarioAccentText: Color
    @Composable get() = LocalVeldarioTokens.current.accentText

/**
 * Paints the token background, then the aurora gradients. wash is invoked inside drawBehind, so a
 * changing wash value only triggers a redraw; the default lambda is remembered so the modifier
 * stays equal across recompositions.
 */
@Composable
fun Modifier.lagoonBackground(wash: () -> Float = remember { { 0f } }): Modifier {
    val tokens = LocalVeldarioTokens.current
    return background(tokens.background).drawBehind { drawLagoonBackground(wash, tokens) }
}

/**
 * Only the exact tag "fa" selects the first string; tags such as "fa-IR" or "FA" get the English
 * text.
 */
fun languageAwareText(languageTag: String, fa: String, en: String): String {
    return if (languageTag == "fa") fa else en
}

/**
 * The when is exhaustive over the phases, so a new phase fails to compile here until it is mapped;
 * Connecting is shown as Starting.
 */
fun vpnUiStateFrom(snapshot: VpnConnectionSnapshot): VpnUiState {
    return when (snapshot.phase) {
        VpnConnectionPhase.Disconnected -> VpnUiState.Disconnected
        VpnConnectionPhase.Connecting -> VpnUiState.Starting
        VpnConnectionPhase.Reconnecting -> VpnUiState.Reconnecting
        VpnConnectionPhase.Connected -> VpnUiState.Connected
        VpnConnectionPhase.Disconnecting -> VpnUiState.Disconnecting
        VpnConnectionPhase.Failed -> VpnUiState.Failed
    }
}

// Identifies the live session only while the snapshot is connected to the given profile.
fun liveMetricsSessionKey(snapshot: VpnConnectionSnapshot, profile: VpnProfile?): String? {
    // Yields a new key when the profile, its connect time, host or port changes. For example,
    // profile p1 connected at 5000 ms to host " a.b " on port 443 gives "p1|5000|a.b|443". A
    // missing connect time becomes "unknown", so two such sessions on the same route share a key.
    if (snapshot.phase != VpnConnectionPhase.Connected || profile == null || snapshot.profileId != profile.id) return null
    val connectedAt = snapshot.connectedAtMillis?.toString() ?: "unknown"
    return listOf(profile.id, connectedAt, profile.route.host.trim(), profile.route.port.toString()).joinToString(separator = "|")
}

/**
 * The country is resolved from name, region, SNI and host; a known country gives its localized
 * name, otherwise the trimmed name, or the id when the name is blank.
 */
fun switchTargetCountryLabel(subscription: Subscription, languageTag: String): String {
    val country = CountryResolver.resolve(subscription.name, subscription.region, subscription.route?.sni, subscription.route?.host)
    val displayName = subscription.name.trim()
    return if (country.isKnown) country.displayName(languageTag) else displayName.ifBlank { subscription.id }
}

/**
 * The name falls back to the English country name, then to the id. The flag is prefixed only when
 * the country is known, its flag is not blank and the name does not already contain it, so a name
 * that already carries the flag never shows it twice.
 */
fun benchmarkServerLabel(subscription: Subscription): String {
    val country = CountryResolver.resolve(subscription.name, subscription.region, subscription.route?.sni, subscription.route?.host)
    val displayName = subscription.name.trim().ifBlank { country.englishName.ifBlank { subscription.id } }
    return if (country.isKnown && country.flag.isNotBlank() && !displayName.contains(country.flag)) {
        "${country.flag} $displayName"
    } else {
        displayName
    }
}

/**
 * Cancel and the outside-dismiss request both call onDismiss; the confirm button only calls
 * onConfirm, so the caller must also hide the dialog after confirming.
 */
@Composable
fun MobileSessionSignInDialog(languageTag: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.Lock, contentDescription = null) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(languageAwareText(languageTag, "ورود", "Sign in")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(languageAwareText(languageTag, "انصراف", "Cancel")) } },
        title = { Text(languageAwareText(languageTag, "ورود با لینک", "Sign in from link")) },
        text = { Text(languageAwareText(languageTag, "یک لینک ورود باز شد. با این لینک وارد حساب می‌شوید؟", "A sign-in link was opened. Sign in to the account it belongs to?")) }
    )
}

/**
 * Shows the reason verbatim in the theme's error color.
 */
@Composable
fun AccountActionBlockedNotice(reason: String) {
    Text(
        text = reason,
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.error
    )
}

/**
 * A full-width flat card with 20 dp corners, the token surface color and a 1 dp border in the line
 * color; content sits inside contentPadding.
 */
@Composable
fun PremiumSurface(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable () -> Unit
) {
    Card(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = VeldarioSurface), border = BorderStroke(1.dp, VeldarioLine), elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)) {
        Box(Modifier.padding(contentPadding)) { content() }
    }
}

/**
 * Builds the state that drives the strip and wraps PerformanceStripContent in a padded surface.
 * The history list is remembered per sessionKey, so a new session starts with empty sparklines.
 * The ping color animates toward the latency tier's color, and a download surge counter is raised
 * when the download rate jumps.
 */
@Composable
internal fun PerformanceStrip(
    metrics: ConnectionMetrics,
    liveMeasurement: LiveConnectionMeasurement?,
    languageTag: String? = "en",
    sessionKey: Any? = null,
) {
    // Rolling sample window of [ping, download, upload], reset whenever the session key changes.
    val history = remember(sessionKey) { mutableStateListOf<LongArray>() }
    // Restarts whenever the liveMeasurement key changes. A null measurement adds nothing, and
    // missing fields are stored as -1, so sparklineSeries can drop them while the three columns
    // stay aligned by index.
    LaunchedEffect(liveMeasurement) {
        val measurement = liveMeasurement ?: return@LaunchedEffect
        history.add(
            longArrayOf(
                measurement.pingMillis ?: -1L,
                measurement.downloadBytesPerSecond ?: -1L,
                measurement.uploadBytesPerSecond ?: -1L,
            )
        )
        // Trims from the front, so the oldest samples leave first and the list never holds more
        // than SPARKLINE_WINDOW entries after this effect.
        while (history.size > SPARKLINE_WINDOW) history.removeAt(0)
    }
    // The ping latency bucket animates the ink color of the ping metric.
    val latencyTier = latencyBucket(
        liveMeasurement?.pingMillis,
        timedOut = liveMeasurement != null && liveMeasurement.pingMillis == null,
    )
    // timedOut is set only when a measurement exists but has no ping, so a missing measurement and
    // a timed-out ping reach latencyBucket as different inputs; the color change eases over 450
    // ms.
    val pingInk = animateColorAsState(
        bucketColor(latencyTier),
        animationSpec = tween(450, easing = FastOutSlowInEasing),
        label = "pingInk",
    )
    // A producer, rather than a Color, lets the receiver read pingInk.value lazily, so this
    // composable itself is not recomposed on each frame of the color animation.
    val pingInkProducer = remember(pingInk) { ColorProducer { pingInk.value } }
    // A download that more than doubles between two samples triggers a single pulse.
    var surgePulse by remember { mutableIntStateOf(0) }
    // A plain array, not state, so writing the previous rate never recomposes. It is not keyed on
    // sessionKey, so the last rate carries over into a new session.
    val previousDownload = remember { longArrayOf(-1L) }
    LaunchedEffect(liveMeasurement) {
        val download = liveMeasurement?.downloadBytesPerSecond ?: return@LaunchedEffect
        val previous = previousDownload[0]
        previousDownload[0] = download
        // A surge needs a positive previous rate, so the first sample and a zero never pulse.
        // Example: 400000 B/s followed by 900000 B/s exceeds 800000 and bumps the counter; a null
        // download returns early and leaves the previous rate unchanged.
        if (previous > 0L && download > previous * 2L) surgePulse += 1
    }
    PremiumSurface(contentPadding = PaddingValues(0.dp)) {
        Box(Modifier.padding(20.dp)) {
            // A null languageTag falls back to "en".
            PerformanceStripContent(metrics, history, pingInkProducer, languageTag ?: "en", surgePulse)
        }
    }
}

/** Min-max normalized history series for one metric column, absent samples dropped. */
private fun sparklineSeries(history: List<LongArray>, metric: Int): List<Float> {
    // Example: pings 40, 60 and 50 give min 40 and range 20, so the series is 0, 1, 0.5. All-equal
    // samples get range 1 and map to 0. Fewer than two valid samples return an empty list, which
    // MiniSparkline draws as a guide line.
    val samples = history.mapNotNull { it.getOrNull(metric) }.filter { it >= 0L }
    if (samples.size < 2) return emptyList()
    val min = samples.min()
    val range = (samples.max() - min).coerceAtLeast(1L)
    return samples.map { ((it - min).toFloat() / range).coerceIn(0f, 1f) }
}

// A labelled metric with a rolling value, an optional unit, a glow that pulses on surge, and a
// sparkline of the series.
@Composable
private fun PerformanceMetric(
    label: String,
    value: String,
    unit: String,
    color: Color,
    series: List<Float>,
    modifier: Modifier,
    valueColor: Color? = null,
    valueColorProducer: ColorProducer? = null,
    surgePulse: Int = 0,
) {
    // Label, rolling value, optional unit and sparkline are stacked with 5 dp spacing inside 14 dp
    // padding.
    Column(
        modifier = modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(label, color = VeldarioMuted, style = MaterialTheme.typography.labelSmall)
        // The magnitude seen on the previous composition, so a change rolls from the old
        // figure toward the new one; NaN marks "never measured", keeping first display static.
        val previous = remember { floatArrayOf(Float.NaN) }
        // Recomputed only when value or unit changes; computing it also stores the new magnitude
        // as a side effect. Example: "1.2" MB/s then "900" KB/s compares 1200000 with 900000 and
        // rolls down (-1). A value with no leading number, such as "timeout", gives 0 and leaves
        // the stored magnitude as it was.
        val direction = remember(value, unit) {
            val current = metricRollMagnitude(value, unit)
            val from = previous[0]
            if (current != null) previous[0] = current
            if (current == null || from.isNaN()) 0 else metricTickDirection(from, current)
        }
        // Drives the chart glow: at rest it sits at 1; each positive surgePulse snaps it
        // to 0 and eases back to 1.
        val surge = remember { Animatable(1f) }
        // Each new counter value restarts the effect and cancels any glow still running. The
        // initial 0 does nothing, and only the download column is given a nonzero counter by
        // PerformanceStripContent.
        LaunchedEffect(surgePulse) {
            if (surgePulse > 0) {
                surge.snapTo(0f)
                surge.animateTo(1f, tween(durationMillis = 320, easing = FastOutSlowInEasing))
            }
        }
        // An explicit valueColor wins over the theme text color; a valueColorProducer is passed on
        // as well.
        val effectiveValueColor = valueColor ?: VeldarioText
        val headlineStyle = MaterialTheme.typography.headlineSmall
        // The active theme's chart glow tint, read from the CompositionLocal and handed to
        // the draw-phase glow (`chartGlowDraw`).
        val chartGlow = LocalVeldarioTokens.current.chartGlow
        // `this` refers to the CacheDrawScope inside drawWithCache.
        val drawGlow: CacheDrawScope.() -> DrawResult = remember(chartGlow, surge) { { chartGlowDraw(chartGlow, surge) } }
        // The glow is drawn behind the value text through drawWithCache; because surge is read
        // only in the draw phase, the pulse animates without recomposing this column.
        RollingValueText(
            value = value,
            direction = direction,
            color = effectiveValueColor,
            style = headlineStyle,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.drawWithCache(drawGlow),
            colorProducer = valueColorProducer,
        )
        // A blank unit, as for a timed-out ping or a placeholder value, takes no row at all.
        if (unit.isNotBlank()) {
            Text(unit, color = VeldarioMuted, style = MaterialTheme.typography.bodySmall)
        }
        MiniSparkline(color = color, series = series, modifier = Modifier.fillMaxWidth().height(24.dp))
    }
}

/**
 * A known country gives its localized name; otherwise the region goes through uiSafeDisplayText
 * with a localized "Global" fallback. The result has the form "location · protocol".
 */
private fun serverSubtitle(server: Subscription, languageTag: String): String {
    val country = CountryResolver.resolve(server.name, server.region, server.route?.sni, server.route?.host)
    val location = if (country.isKnown) country.displayName(languageTag) else uiSafeDisplayText(server.region, if (languageTag == "fa") "جهانی" else "Global")
    return "$location · ${vpnProtocolLabel(server.protocol)}"
}

/**
 * A null protocol and any protocol not listed show as "Automatic".
 */
fun vpnProtocolLabel(protocol: VpnProtocol?): String = when (protocol) {
    VpnProtocol.VlessReality -> "VLESS Reality"
    VpnProtocol.VlessWsCdn -> "VLESS CDN"
    VpnProtocol.TrojanTls -> "Trojan TLS"
    VpnProtocol.Vmess -> "VMess"
    VpnProtocol.Shadowsocks -> "Shadowsocks"
    VpnProtocol.WireGuard -> "WireGuard"
    else -> "Automatic"
}

/**
 * Branches are checked in order: no active subscription, then a live measurement, then connected
 * without a measurement, then everything else. smoothPing receives the chosen ping, which may be
 * null, and may itself return null.
 */
fun connectionMetrics(
    vpnState: VpnUiState,
    active: Subscription?,
    measurement: LiveConnectionMeasurement?,
    languageTag: String = "en",
    proxyDelayMillis: Long? = null,
    smoothPing: (Long?) -> Long? = { it },
): ConnectionMetrics {
    // The raw proxy delay is used only in the connected-without-measurement branch, where it is
    // shown unsmoothed.
    val preciseLivePing = proxyDelayMillis
        ?.takeIf { vpnState == VpnUiState.Connected }
        ?.toString()
    return when {
        active == null -> ConnectionMetrics("-", "", "-", "", "-", "")
        measurement != null -> {
            // Fall back to the proxy delay only while connected.
            val displayedPing = measurement.pingMillis
                ?: proxyDelayMillis?.takeIf { vpnState == VpnUiState.Connected }
            // Example: connected, measurement ping null and proxy delay 85 passes 85 to smoothPing
            // and, unchanged, shows "85" with unit "ms". When not connected the ping stays null
            // and shows the localized timeout text with no unit.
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
        // Before the first measurement, the ping unit is always "ms", even when the value is the
        // "..." placeholder.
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
    // A blank IP drops the separator too, leaving "prefix: country".
    val safeIp = if (egress.ip.isBlank()) "" else " · ${egress.ip}"
    return "$prefix: $safeCountry$safeIp"
}

/**
 * Uses decimal thresholds that must match speedUnit. Example: 2340000 gives "2.3" with "MB/s".
 * 999600 gives "1000" with "KB/s", because rounding happens after the threshold check. A negative
 * input is clamped to "0" "B/s". Locale.US keeps a '.' separator and ASCII digits, which
 * leadingMetricNumber relies on.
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
 * These thresholds mirror formatSpeed, so a value and its unit always come from the same branch.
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
    // Same branch order as connectionMetrics; the idle cases show a "0 B" total, while the
    // connected-without-measurement case shows placeholders.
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
            // Each counter is formatted on its own; a null counter shows the localized "Checking"
            // text.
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

/**
 * A missing profile or a blank host gives the fallback; the return inside ifBlank leaves the whole
 * function. A port outside 1..65535, such as 0, is omitted, so only the host is shown.
 */
fun endpointLabel(profile: VpnProfile?, languageTag: String = "en"): String {
    val fallback = languageAwareText(languageTag, "انتخاب نشده", "Not selected")
    val route = profile?.route ?: return fallback
    val host = route.host.trim().ifBlank { return fallback }
    val port = route.port
    return if (port in 1..65535) "$host:$port" else host
}

/**
 * A live measurement always wins over the connection state, even when the state is no longer
 * Connected.
 */
fun sessionTimeLabel(
    vpnState: VpnUiState,
    measurement: LiveConnectionMeasurement?,
    languageTag: String = "en",
): String = when {
    measurement != null -> formatSessionDuration(measurement.sessionDurationMillis)
    vpnState == VpnUiState.Connected -> languageAwareText(languageTag, "در حال شروع", "Starting")
    else -> languageAwareText(languageTag, "متصل نیست", "Not connected")
}

/**
 * Uses binary gigabytes with two decimals. Example: 1610612736 bytes gives "1.50 GB"; negative
 * input gives "0.00 GB".
 */
fun shortTrafficLabel(bytes: Long): String {
    return String.format(Locale.US, "%.2f GB", bytes.coerceAtLeast(0) / 1_073_741_824.0)
}

fun formatTrafficTotal(
    rxBytes: Long?,
    txBytes: Long?,
    languageTag: String = "en",
): String {
    // Both counters must be present; if either is null, the total shows the localized "Checking"
    // text instead of a partial sum.
    return if (rxBytes == null || txBytes == null) liveCheckingLabel(languageTag)
    else formatTrafficAmount(rxBytes + txBytes, languageTag)
}

/**
 * Uses binary (1024-based) thresholds, unlike the decimal ones in formatSpeed. Example: 1572864
 * gives "1.50 MB", 1536 gives "1.5 KB" and 1023 gives "1023 B".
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
 * Example: 3725000 ms is 3725 s, which gives "1:02:05"; 65000 ms gives "01:05" with no hour field.
 * A negative duration shows "00:00".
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
 * Returns the same text as SENSITIVE_CLIP_EXTRA_KEY.
 */
fun sensitiveClipboardExtraKey(): String {
    return "android.content.extra.IS_SENSITIVE"
}

// Accepts only HTTPS URLs whose host is on the update allow-list.
fun isAllowedUpdateApkUrl(url: String): Boolean {
    // A string URI rejects cannot parse, so it is refused rather than thrown.
    val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
    if (!"https".equals(uri.scheme, ignoreCase = true)) return false
    // Opaque or authority-less URIs have a null host and are refused. The match is exact after
    // lowercasing, so a subdomain of an allowed host is refused and the port is not considered.
    val host = uri.host ?: return false
    return host.lowercase(Locale.US) in ALLOWED_UPDATE_APK_HOSTS
}

/**
 * Returns false without touching the clipboard when no export payload exists; otherwise returns
 * whatever writeSensitiveText reports.
 */
fun copyConfig(context: Context, profile: VpnProfile): Boolean {
    val config = configExportPayload(profile) ?: return false
    return Clipboard.writeSensitiveText(config)
}

/**
 * Sharing performs the same clipboard copy as copyConfig and returns its result.
 */
fun shareConfig(context: Context, profile: VpnProfile, languageTag: String = "fa"): Boolean = copyConfig(context, profile)

/**
 * Returns false when externalConfigUri yields no link; otherwise returns the result of
 * Links.openShareLink.
 */
fun openConfigInExternalClient(context: Context, profile: VpnProfile, languageTag: String = "fa"): Boolean {
    val link = externalConfigUri(profile) ?: return false
    return Links.openShareLink(link)
}

/**
 * Maps a normalized value into the middle 90% of the height, so the stroke is not cut at the
 * edges. With height 24, 0 maps to y 22.8, 1 to 1.2 and 0.5 to 12.
 */
private fun CacheDrawScope.sparklinePointAt(
    xSpan: Float,
    series: List<Float>,
    index: Int,
): Offset {
    val x = xSpan * index
    val y = size.height * (1f - (series[index] * 0.9f + 0.05f))
    return Offset(x, y)
}

private fun DrawScope.drawLagoonBackground(
    wash: () -> Float,
    tokens: VeldarioTokens,
) {
    // A positive wash raises the top aurora's alpha by 0.10 per unit, capped at 1. For example,
    // alpha 0.3 with wash 0.5 becomes 0.35; zero or a negative wash leaves the token color as it
    // is.
    val pulse = wash()
    val topAurora = if (pulse > 0f) {
        tokens.auroraTop.copy(alpha = (tokens.auroraTop.alpha + 0.10f * pulse).coerceAtMost(1f))
    } else tokens.auroraTop
    // Both gradient centers lie outside the canvas, top right and bottom left, so only the soft
    // outer parts of each glow show.
    drawRect(
        brush = Brush.radialGradient(
            colors = listOf(topAurora, Color.Transparent),
            center = Offset(size.width * 0.85f, -size.height * 0.08f),
            radius = size.maxDimension * 0.75f,
        ),
    )
    drawRect(
        brush = Brush.radialGradient(
            colors = listOf(tokens.auroraBottom, Color.Transparent),
            center = Offset(size.width * 0.08f, size.height * 1.08f),
            radius = size.maxDimension * 0.65f,
        ),
    )
}

// Shown when no location is selected; the hint depends on whether any service was imported yet.
@Composable
fun EmptyServicePrompt(hasImportedServices: Boolean, languageTag: String = "fa") {
    PremiumSurface {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                languageAwareText(languageTag, "لوکیشن انتخاب شده", "Selected Location"),
                color = VeldarioText,
                fontWeight = FontWeight.Bold
            )
            Text(
                if (hasImportedServices) {
                    languageAwareText(languageTag, "از سرورها کانفیگ مورد نظر برای اتصال را انتخاب کنید.", "Open Servers and choose the config you want to connect.")
                } else {
                    // Both language variants insert the brand's English name.
                    languageAwareText(languageTag, "هنوز سرویسی وارد نشده است. سرورها را باز کنید و لینک اشتراک ${AppBrand.current.nameEn} را وارد کنید.", "No imported service yet. Open Servers and paste your ${AppBrand.current.nameEn} subscription link.")
                },
                color = VeldarioMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * The history indices 0, 1 and 2 must match the ping, download and upload order in
 * PerformanceStrip's sample arrays. Only ping gets the animated color producer and only download
 * gets the surge counter; equal weights split the row into thirds.
 */
@Composable
private fun PerformanceStripContent(
    metrics: ConnectionMetrics,
    history: List<LongArray>,
    pingColor: ColorProducer,
    currentLanguageTag: String,
    surgePulse: Int,
) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier.fillMaxWidth(),
    ) {
        PerformanceMetric(
            label = "PING",
            value = metrics.pingValue,
            unit = metrics.pingUnit,
            color = VeldarioGradStart,
            series = sparklineSeries(history, 0),
            modifier = Modifier.weight(1f),
            valueColorProducer = pingColor,
        )
        PerformanceMetric(
            label = languageAwareText(currentLanguageTag, "دانلود", "DOWNLOAD"),
            value = metrics.downloadValue,
            unit = metrics.downloadUnit,
            color = VeldarioAccent,
            series = sparklineSeries(history, 1),
            modifier = Modifier.weight(1f),
            surgePulse = surgePulse,
        )
        PerformanceMetric(
            label = languageAwareText(currentLanguageTag, "آپلود", "UPLOAD"),
            value = metrics.uploadValue,
            unit = metrics.uploadUnit,
            color = VeldarioGradEnd,
            series = sparklineSeries(history, 2),
            modifier = Modifier.weight(1f),
        )
    }
}

// Builds the sparkline paths in the draw cache and draws the under-fill gradient, the line
// and the animated live-edge segment and dot.
private fun CacheDrawScope.miniSparklineDrawWithCache(
    series: List<Float>,
    linePath: Path,
    fillPath: Path,
    chartFill: Color,
    color: Color,
    reveal: Animatable<Float, *>,
    edge: Animatable<Float, *>,
): DrawResult {
    // With fewer than two points, only the faint guide line is drawn.
    if (series.size < 2) return onDrawBehind { drawSparklineGuide(color) }
    // Example: 24 points across 230 px give a step of 10 px; the coercion avoids dividing by zero.
    val stepX = size.width / (series.lastIndex).coerceAtLeast(1)
    val strokePx = 4.0f
    val strokeStyle = androidx.compose.ui.graphics.drawscope.Stroke(
        width = strokePx,
    )

    // Line path up to the point before the live edge (rebuilt into the cached Path objects,
    // so no per-frame allocation).
    linePath.rewind()
    val first = sparklinePointAt(stepX, series, 0)
    linePath.moveTo(first.x, first.y)
    // The line stops at the second-to-last point; the final segment is drawn separately, so it can
    // grow toward the newest sample.
    for (i in 1 until series.lastIndex) {
        val p = sparklinePointAt(stepX, series, i)
        linePath.lineTo(p.x, p.y)
    }

    // Area fill path: all points, closed to the bottom.
    fillPath.rewind()
    // Unlike the line, the fill path includes the newest point, but it is later clipped at the
    // animated edge, so it never runs ahead of the line.
    fillPath.moveTo(first.x, size.height)
    for (i in series.indices) {
        val p = sparklinePointAt(stepX, series, i)
        fillPath.lineTo(p.x, p.y)
    }
    val last = sparklinePointAt(stepX, series, series.lastIndex)
    fillPath.lineTo(last.x, size.height)
    fillPath.close()
    val fillBrush = Brush.verticalGradient(
        colors = listOf(chartFill.copy(alpha = 0.20f), chartFill.copy(alpha = 0.0f)),
        startY = 0.0f,
        endY = size.height,
    )

    // Live-edge endpoint: interpolated between old and new last point using `edge`.
    val prevLast = sparklinePointAt(stepX, series, series.lastIndex - 1)
    val newLast = sparklinePointAt(stepX, series, series.lastIndex)

    // Activity 0..1 scales the dot's alpha.
    val activity = series.last().coerceIn(0.0f, 1.0f)

    // reveal and edge are read here, in the draw phase, so their animation frames only redraw; the
    // cached paths are rebuilt only when the cache itself is invalidated.
    return onDrawBehind {
        // Reveal x: animated progress along the full chart width so the trace
        // draws in left-to-right.
        val revealX = size.width * reveal.value
        val edgeT = edge.value
        val edgeX = prevLast.x + (newLast.x - prevLast.x) * edgeT
        val edgeY = prevLast.y + (newLast.y - prevLast.y) * edgeT
        // The fill is clipped at whichever is further left, the reveal sweep or the moving edge.
        val clipRight = min(revealX, edgeX)

        clipRect(0.0f, 0.0f, clipRight, size.height) {
            drawPath(fillPath, fillBrush)
        }

        // The line is clipped only by the reveal sweep; the edge segment runs from the previous
        // last point to the interpolated position.
        clipRect(0.0f, 0.0f, revealX, size.height) {
            drawPath(linePath, color, style = strokeStyle)
            drawLine(color, prevLast, Offset(edgeX, edgeY), strokeWidth = strokePx)

            // Dot at the leading edge: grows with the edge progress and fades in and out
            // as the new sample lands.
            val baseRadius = 3.0f
            val pulseRadius = baseRadius + 2.0f * edgeT
            val glowAlpha = 0.20f + 0.80f * activity
            // sin(edgeT·π) is 0 at both ends and peaks at edgeT 0.5, so the dot is invisible at
            // rest (edge 1). Example: activity 1 at edgeT 0.5 draws radius 4 at full alpha.
            val pulse = sin(edgeT * PI).toFloat() * glowAlpha
            if (pulse > 0.0f) {
                drawCircle(
                    color = color,
                    radius = pulseRadius,
                    center = Offset(edgeX, edgeY),
                    alpha = pulse,
                )
            }
        }
    }
}

private fun connectionMetricsLambda(it: Long): Long = it

// Parses the run of digits and dots at the start of the value, or null if there is none.
private fun leadingMetricNumber(value: String): Float? {
    var end = 0
    // Examples: "12.5" parses as 12.5 and "timeout" gives null. The placeholder "..." spans three
    // characters but fails toFloatOrNull and also gives null, as does "1.2.3".
    while (end < value.length && (value[end].isDigit() || value[end] == '.')) end++
    if (end == 0) return null
    return value.substring(0, end).toFloatOrNull()
}

/**
 * Decimal multiples matching formatSpeed; "ms", blank and any other unit scale by 1, so ping
 * values compare as raw milliseconds.
 */
fun speedUnitScale(unit: String): Float = when (unit.trim()) {
    "GB/s" -> 1_000_000_000f
    "MB/s" -> 1_000_000f
    "KB/s" -> 1_000f
    else -> 1f
}

/**
 * Example: "2.3" with "MB/s" gives 2300000; a value with no leading number gives null.
 */
fun metricRollMagnitude(value: String, unit: String): Float? =
    leadingMetricNumber(value)?.times(speedUnitScale(unit))

fun metricTickDirection(previousMagnitude: Float, currentMagnitude: Float): Int = when {
    currentMagnitude > previousMagnitude -> 1
    currentMagnitude < previousMagnitude -> -1
    else -> 0
}

@Composable
private fun MiniSparkline(color: Color, series: List<Float>, modifier: Modifier = Modifier) {
    // The chart fill color comes from the theme, separate from the line color passed in.
    val tokens = LocalVeldarioTokens.current.chart

    val reveal = remember { Animatable(0f) }
    // Keyed on the boolean, so the sweep starts when the series first reaches two points. reveal
    // is never reset, so the left-to-right sweep plays at most once for each MiniSparkline
    // instance.
    LaunchedEffect(series.size >= 2) {
        if (series.size >= 2 && reveal.value < 1f) {
            reveal.animateTo(1f, tween(durationMillis = 700, easing = FastOutSlowInEasing))
        }
    }
    val edge = remember { Animatable(1f) }
    // The key compares the list by equality, so the effect restarts only when the contents change.
    // The edge then snaps to 0 and grows to the newest point over 500 ms. It starts at 1, so a
    // chart that already has data is not left half drawn.
    LaunchedEffect(series) {
        if (series.size >= 2) {
            edge.snapTo(0f)
            edge.animateTo(1f, tween(durationMillis = 500, easing = FastOutSlowInEasing))
        }
    }

    // The Path objects are remembered and rewound on each rebuild, so rebuilding the cache reuses
    // them instead of allocating.
    val linePath = remember { Path() }
    val fillPath = remember { Path() }

    // A change to any key creates a new lambda, which makes drawWithCache rebuild the paths for
    // the new series, colors or animatables.
    val cachedDraw: CacheDrawScope.() -> DrawResult = remember(series, linePath, fillPath, tokens, color, reveal, edge) {
        { miniSparklineDrawWithCache(series, linePath, fillPath, tokens, color, reveal, edge) }
    }

    Spacer(modifier.drawWithCache(cachedDraw))
}

/** Groups [subscriptions] by their key in [groupKeys] (falling back to the id), preserving first-seen order. */
fun buildSubscriptionGroups(
    subscriptions: List<Subscription>,
    groupKeys: Map<String, String>,
    groupNames: Map<String, String>,
): List<SubscriptionGroup> {
    // Example: a in group g1, b with no key and c in g1 gives [g1: a, c] and [b: b]. A
    // subscription without a group key becomes its own group under its id, and a missing group
    // name becomes an empty string.
    if (subscriptions.isEmpty()) return emptyList()
    val ordered = linkedMapOf<String, MutableList<Subscription>>()
    subscriptions.forEach { subscription ->
        val key = groupKeys[subscription.id] ?: subscription.id
        ordered.getOrPut(key) { mutableListOf() } += subscription
    }
    return ordered.map { (key, items) ->
        SubscriptionGroup(key = key, name = groupNames[key].orEmpty(), subscriptions = items.toList())
    }
}

/**
 * The resolved flag may be blank when the country is unknown.
 */
private fun serverFlag(subscription: Subscription): String =
    CountryResolver.resolve(subscription.name, subscription.region, subscription.route?.sni, subscription.route?.host).flag

/**
 * Uses "fa" as the language tag for the subtitle.
 */
private fun serverSubtitle(subscription: Subscription): String =
    serverSubtitle(subscription, "fa")

// Faint baseline guide near the bottom of a chart that has no line to draw yet.
private fun DrawScope.drawSparklineGuide(color: Color) {
    // Drawn at 85% of the height, in the line color at 0.3 alpha.
    val guideLineY = size.height * 0.85f
    drawLine(color.copy(alpha = 0.3f), Offset(0f, guideLineY), Offset(size.width, guideLineY), strokeWidth = 3.0f)
}

// Glow behind a metric value: strongest right after a surge (surge at 0) and gone at rest (1).
private fun CacheDrawScope.chartGlowDraw(glow: Color, surge: Animatable<Float, *>): DrawResult = onDrawBehind {
    // Example: surge 0.25 gives strength 0.75 and a center alpha of glow.alpha × 0.375; at rest
    // (surge 1) nothing is drawn.
    val strength = (1f - surge.value).coerceIn(0f, 1f)
    if (strength > 0f) {
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(glow.copy(alpha = glow.alpha * 0.5f * strength), Color.Transparent),
                center = Offset(size.width / 2f, size.height / 2f),
                radius = size.maxDimension / 2f,
            ),
        )
    }
}
