/*
 * Records an egress IP, its country and when it was verified; source defaults to "vpn_network",
 * other extras to null or false.
 */
package com.veldario.vpn.core.vpn

data class VerifiedEgress(
    val ip: String,
    val countryCode: String,
    val countryName: String,
    val verifiedAtMillis: Long,
    val source: String = "vpn_network",
    val ipCountryCode: String? = null,
    val previousIp: String? = null,
    val ipUnavailable: Boolean = false,
)
