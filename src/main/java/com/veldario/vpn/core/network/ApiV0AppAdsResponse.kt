/*
 * Serializable ads payload; absent fields decode to the home banner and no items.
 */
package com.veldario.vpn.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiV0AppAdsResponse(
    val placement: String = "home_banner",
    val items: List<ApiV0AppAdItem> = emptyList()
) {
    /**
     * Reports the item count instead of listing the items.
     */
    override fun toString(): String {
        return "ApiV0AppAdsResponse(placement=${safeDebug(placement)}, itemsCount=${items.size})"
    }
}
