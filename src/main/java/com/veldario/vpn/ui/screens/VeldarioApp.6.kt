package com.veldario.vpn.ui.screens

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.platform.Clipboard
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Links
import com.veldario.vpn.ui.theme.VeldarioTokens
import java.net.URI
import java.util.Locale

private val ALLOWED_UPDATE_APK_HOSTS = emptySet<String>()

// Accepts only HTTPS URLs whose host is on the update allow-list.
fun isAllowedUpdateApkUrl(url: String): Boolean {
    // Malformed input makes URI throw, and that becomes false.
    val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
    if (!"https".equals(uri.scheme, ignoreCase = true)) return false
    // Opaque or authority-less URIs have a null host.
    val host = uri.host ?: return false
    // Locale.US keeps case mapping fixed, so a device locale like Turkish cannot change how "I"
    // lowercases.
    return host.lowercase(Locale.US) in ALLOWED_UPDATE_APK_HOSTS
}

fun copyConfig(context: Context, profile: VpnProfile): Boolean {
    val config = configExportPayload(profile) ?: return false
    return Clipboard.writeSensitiveText(config)
}

fun shareConfig(context: Context, profile: VpnProfile, languageTag: String = "fa"): Boolean = copyConfig(context, profile)

fun openConfigInExternalClient(context: Context, profile: VpnProfile, languageTag: String = "fa"): Boolean {
    val link = externalConfigUri(profile) ?: return false
    return Links.openShareLink(link)
}

private fun CacheDrawScope.sparklinePointAt(
    xSpan: Float,
    series: List<Float>,
    index: Int,
): Offset {
    val x = xSpan * index
    // Maps a series value into the middle 90% of the height with y inverted, so 0 sits at
    // 0.95×height and 1 at 0.05×height; with height 100, a value of 0.5 gives y = 50.
    val y = size.height * (1f - (series[index] * 0.9f + 0.05f))
    return Offset(x, y)
}

private fun DrawScope.drawLagoonBackground(
    surgePulse: () -> Float,
    tokens: VeldarioTokens,
) {
    val pulse = surgePulse()
    val topAurora = if (pulse > 0f) {
        // Pulse raises alpha by up to 0.10; 0.95 at pulse 1 clamps to 1.0.
        tokens.auroraTop.copy(alpha = (tokens.auroraTop.alpha + 0.10f * pulse).coerceAtMost(1f))
    } else tokens.auroraTop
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
