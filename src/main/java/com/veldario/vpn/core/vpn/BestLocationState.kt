/*
 * Immutable four-field value whose defaults mean disabled, not failing, with no country or
 * subscription.
 */
package com.veldario.vpn.core.vpn

data class BestLocationState(
    val enabled: Boolean = false,
    val countryCode: String? = null,
    val subscriptionId: String? = null,
    val failing: Boolean = false,
)
