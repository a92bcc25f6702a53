/*
 * Serializable stop request, where reason defaults to android_user_requested.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ServiceStopRequest(
    val reason: String = "android_user_requested"
) {
    /**
     * Passes reason through safeDebug.
     */
    override fun toString(): String = "ServiceStopRequest(reason=${reason.safeDebug()})"
}
