package com.veldario.vpn.core.bugreport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Snapshot of app state attached to a bug report; only connection_state is required.
@Serializable
data class BugReportState(
    @SerialName("connection_state") val connectionState: String,
    @SerialName("selected_route_remark") val selectedRouteRemark: String? = null,
    @SerialName("network_type") val networkType: String? = null,
    @SerialName("isp_asn") val ispAsn: Int? = null,
    @SerialName("subscription_status") val subscriptionStatus: String? = null,
    @SerialName("last_error_code") val lastErrorCode: String? = null,
)
