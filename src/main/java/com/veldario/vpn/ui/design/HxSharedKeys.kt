/*
 * Fixed keys plus per-country builders; flag and name uppercase the code with the invariant
 * locale, so "de" and "DE" both give "flag-DE".
 */
package com.veldario.vpn.ui.design

/** Shared-element keys. */
object HxSharedKeys {
    const val Wing = "wing"
    const val ServiceRing = "service-ring"
    fun flag(countryCode: String) = "flag-${countryCode.uppercase()}"
    fun name(countryCode: String) = "name-${countryCode.uppercase()}"
    const val Down = "down"
    const val Up = "up"
    const val Ping = "ping"
}
