/*
 * Builds an immutable UI summary of a subscription's location: the country resolved from its name,
 * region, route SNI and route host, a Persian and English country name, a server label, and the
 * lane from RouteLane.of, plus the caller's automatic flag.
 */
package com.veldario.vpn.ui.model

import androidx.compose.runtime.Immutable
import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.ui.components.uiSafeDisplayText
import com.veldario.vpn.ui.copy.Copy

@Immutable
data class LocationSummary(
    val countryCode: String,
    val countryName: Copy,
    val serverLabel: String,
    val lane: RouteLane,
    val automatic: Boolean,
) {
    companion object {
        fun from(subscription: Subscription, automatic: Boolean): LocationSummary {
            // The route is nullable, so a subscription without one passes null for both SNI and
            // host.
            val country = CountryResolver.resolve(
                subscription.name,
                subscription.region,
                subscription.route?.sni,
                subscription.route?.host,
            )
            return LocationSummary(
                countryCode = country.code,
                countryName = Copy(country.persianName, country.englishName),
                serverLabel = subscription.name.uiSafeDisplayText(country.englishName),
                lane = RouteLane.of(subscription),
                automatic = automatic,
            )
        }
    }
}
