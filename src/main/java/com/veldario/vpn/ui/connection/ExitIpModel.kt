package com.veldario.vpn.ui.connection

import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.core.vpn.ExitIpMemory
import com.veldario.vpn.core.vpn.VerifiedEgress
import com.veldario.vpn.ui.copy.Copy

/**
 * Pure derivation of the exit-IP row from the connection state and the
 * [VerifiedEgress] measured for the session.
 */
object ExitIpModel {

    /**
     * Shape the row for [state]; null means "show nothing".
     *
     * A non-blank `ip` is shown; a blank one shows [ExitIpKind.Unavailable] when
     * [VerifiedEgress.ipUnavailable] is set and [ExitIpKind.Checking] otherwise.
     */
    fun of(
        state: ConnectionState,
        egress: VerifiedEgress?,
        siteRulesMode: SiteRulesMode = SiteRulesMode.Off,
    ): ExitIpUi? {
        // Worked out once so that every row shape carries the same flag.
        val onlyListed = siteRulesMode == SiteRulesMode.OnlyListed
        return when (state) {
            // Verifying always shows Checking and ignores any egress already held.
            ConnectionState.Verifying -> ExitIpUi(ExitIpKind.Checking, onlyListed = onlyListed)

            ConnectionState.Connected -> when {
                egress == null -> ExitIpUi(ExitIpKind.Checking, onlyListed = onlyListed)
                // A non-blank ip wins even when ipUnavailable is also set.
                egress.ip.isNotBlank() -> egress.shown(onlyListed)
                egress.ipUnavailable -> ExitIpUi(ExitIpKind.Unavailable, onlyListed = onlyListed)
                else -> ExitIpUi(ExitIpKind.Checking, onlyListed = onlyListed)
            }
            // No tunnel, no exit to report.
            else -> null
        }
    }

    private fun VerifiedEgress.shown(onlyListed: Boolean): ExitIpUi {
        // Trimmed so the shown address and the previousIp comparison below use the same form.
        val address = ip.trim()
        // Prefer ipCountryCode, then countryCode; a blank ipCountryCode counts as absent.
        val country = CountryResolver.byCode(ipCountryCode?.takeIf { it.isNotBlank() } ?: countryCode)
        return ExitIpUi(
            kind = ExitIpKind.Shown,
            ip = address,
            // Only known codes are passed on.
            countryCode = country.code.takeIf { country.isKnown },
            // Only named countries carry a name.
            countryName = Copy(country.persianName, country.englishName).takeIf { country.isNamed },
            change = ExitIpMemory.change(previousIp, address),
            previousIp = previousIp?.trim()?.takeIf { it.isNotEmpty() && it != address },
            onlyListed = onlyListed,
        )
    }
}
