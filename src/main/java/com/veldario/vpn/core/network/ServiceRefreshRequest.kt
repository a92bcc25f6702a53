/*
 * Serializable refresh request body, where force defaults to false when not given.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ServiceRefreshRequest(
    val force: Boolean = false
)
