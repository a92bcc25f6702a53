package com.veldario.vpn.ui.connection

import androidx.compose.runtime.Immutable
import com.veldario.vpn.core.vpn.ExitIpMemory
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat

/**
 * One derived render of the exit-IP row — dumb data, Compose-stable.
 *
 * @param countryCode null unless the country is known.
 * @param change [ExitIpMemory.Change] vs the previous session; only shown on a settled IP.
 * @param onlyListed the selective mode is on, so the row says the IP applies to listed sites only.
 */
@Immutable
data class ExitIpUi(
    val kind: ExitIpKind,
    /** The exit IP; blank unless [ExitIpKind.Shown]. */
    val ip: String = "",
    val countryCode: String? = null,
    val countryName: Copy? = null,
    val change: ExitIpMemory.Change? = null,
    val previousIp: String? = null,
    val onlyListed: Boolean = false,
) {
    /** The value line: the IP, "Checking…" or "Unknown". */
    fun value(language: AppLanguage): String = when (kind) {
        // Only the address goes through HxFormat.ltr; the copy strings are resolved unchanged.
        ExitIpKind.Shown -> HxFormat.ltr(ip)
        ExitIpKind.Checking -> ExitIpCopy.checking.resolve(language)
        ExitIpKind.Unavailable -> ExitIpCopy.unavailable.resolve(language)
    }

    /** The comparison marker; null if nothing to show. */
    val marker: Copy? get() = when (if (kind == ExitIpKind.Shown) change else null) {
        // A change held while the kind is Checking or Unavailable yields no marker, because the
        // subject is null unless the kind is Shown.
        null -> null
        ExitIpMemory.Change.Same -> ExitIpCopy.same
        ExitIpMemory.Change.Changed ->
            previousIp?.takeIf { it.isNotBlank() }
                ?.let { ExitIpCopy.changed + ExitIpCopy.before.with("ip" to HxFormat.ltr(it)) }
                ?: ExitIpCopy.changed
    }

    /** The "fine print" line — present only in the selective mode; see [ExitIpCopy.onlyListed]. */
    val note: Copy? get() = if (onlyListed && kind == ExitIpKind.Shown) ExitIpCopy.onlyListed else null

    /** The resolved notification line, or null when there's no IP worth putting in the tray. */
    fun trayText(language: AppLanguage): String? = when {
        // A Shown kind with a blank ip also yields null, so the tray never gets "Exit IP: " with
        // nothing after it.
        kind != ExitIpKind.Shown || ip.isBlank() -> null
        else -> ExitIpCopy.tray.with("ip" to ip).resolve(language)
    }
}
