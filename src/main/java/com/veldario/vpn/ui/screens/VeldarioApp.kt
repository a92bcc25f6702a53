package com.veldario.vpn.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.brand.WindowsIdentity
import com.veldario.vpn.ui.theme.LocalVeldarioTokens
import java.net.URI
import java.util.Locale

private val CONFIG_CLIP_LABEL = "${AppBrand.current.nameEn} VPN config"

// Clip description extra that marks copied content as sensitive.
private const val SENSITIVE_CLIP_EXTRA_KEY = "android.content.extra.IS_SENSITIVE"

private const val SPARKLINE_WINDOW = 24

// Allow-list of hosts trusted to serve update APKs. Besides the fixed hosts, the
// https host of the configured update manifest base is accepted. Anything else is
// refused.
private val ALLOWED_UPDATE_APK_HOSTS: Set<String> = buildSet {
    add("app.vpnvendor.example")
    add("vpnvendor.example")
    // A malformed manifest base is swallowed by runCatching, so a bad setting drops this host
    // instead of failing initialization. Locale.US keeps lowercasing independent of the device
    // locale.
    WindowsIdentity.current.updateManifestBase
        ?.let { runCatching { URI(it.trim()).takeIf { u -> "https".equals(u.scheme, true) }?.host }.getOrNull() }
        ?.lowercase(Locale.US)
        ?.takeIf { it.isNotBlank() }
        ?.let { add(it) }
    // The partner host is trusted only when the wedBaZ brand is active.
    if (AppBrand.current.key == AppBrand.wedBaZ.key) {
        add("partnerbrand.example")
    }
}

/**
 * Each getter reads the tokens provided at the call site, so colours follow the current theme and
 * can only be read during composition.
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
