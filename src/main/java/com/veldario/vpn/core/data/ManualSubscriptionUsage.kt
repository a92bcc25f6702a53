/*
 * Holds expiry, traffic limit and usage bytes, and an optional profile title.
 */
package com.veldario.vpn.core.data

data class ManualSubscriptionUsage(
    val expiresAt: String,
    val trafficLimitBytes: Long,
    val trafficUsedBytes: Long,
    val profileTitle: String?,
)
