package com.veldario.vpn.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.dp
import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.core.vpn.VpnConnectionSnapshot
import com.veldario.vpn.ui.theme.LocalVeldarioTokens

@Composable
fun Modifier.lagoonBackground(wash: () -> Float = remember { { 0f } }): Modifier {
    val tokens = LocalVeldarioTokens.current
    return background(tokens.background).drawBehind { lagoonBackgroundLambda10(wash, tokens, this) }
}

fun languageAwareText(languageTag: String, fa: String, en: String): String {
    // Only the exact tag "fa" selects Persian, so "fa-IR" gets English.
    return if (languageTag == "fa") fa else en
}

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
    // Returns null unless the snapshot is connected to this exact profile, so a snapshot still
    // tied to another profile yields no key.
    if (snapshot.phase != VpnConnectionPhase.Connected || profile == null || snapshot.profileId != profile.id) return null
    val connectedAt = snapshot.connectedAtMillis?.toString() ?: "unknown"
    // Any change to the connect time, host or port gives a new key, e.g. "p1|1000|h|443". Host
    // whitespace is trimmed and does not change the key. Sessions with no connect time all share
    // "unknown" in that slot.
    return listOf(profile.id, connectedAt, profile.route.host.trim(), profile.route.port.toString()).joinToString(separator = "|")
}

fun switchTargetCountryLabel(subscription: Subscription, languageTag: String): String {
    val country = CountryResolver.resolve(subscription.name, subscription.region, subscription.route?.sni, subscription.route?.host)
    val displayName = subscription.name.trim()
    // A known country uses its localized name. Otherwise the trimmed name is used, or the id when
    // that name is blank.
    return if (country.isKnown) country.displayName(languageTag) else displayName.ifBlank { subscription.id }
}

fun benchmarkServerLabel(subscription: Subscription): String {
    val country = CountryResolver.resolve(subscription.name, subscription.region, subscription.route?.sni, subscription.route?.host)
    // Falls back from the trimmed name to the English country name, then to the id.
    val displayName = subscription.name.trim().ifBlank { country.englishName.ifBlank { subscription.id } }
    // The flag is added only when the country is known, its flag is not blank and the label does
    // not already contain it, which avoids a doubled flag.
    return if (country.isKnown && country.flag.isNotBlank() && !displayName.contains(country.flag)) {
        "${country.flag} $displayName"
    } else {
        displayName
    }
}

@Composable
fun MobileSessionSignInDialog(languageTag: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.Lock, contentDescription = null) },
        confirmButton = { MobileSessionSignInDialogLambda0(onConfirm, languageTag) },
        dismissButton = { MobileSessionSignInDialogLambda1(onDismiss, languageTag) },
        title = { MobileSessionSignInDialogLambda2(languageTag) },
        text = { MobileSessionSignInDialogLambda3(languageTag) }
    )
}

@Composable
fun AccountActionBlockedNotice(reason: String) {
    Text(
        text = reason,
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.error
    )
}

@Composable
fun PremiumSurface(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable () -> Unit
) {
    Card(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = getVeldarioSurface()), border = BorderStroke(1.dp, getVeldarioLine()), elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)) {
        PremiumSurfaceLambda0(contentPadding, content)
    }
}
