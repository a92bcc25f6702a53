package com.veldario.vpn.ui.locations

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.copy.Copy

/**
 * One country row of the sheet's report.
 */
@Immutable
data class SpeedTestCountry(
    /** Country code; blank for the "Other" bucket. */
    val countryCode: String,
    val name: Copy,
    val state: SpeedRowState,
    val latencyMs: Long? = null,
    val downloadKbps: Long? = null,
    /** Routes actually measured for this country, and the country's whole route count. */
    val testedRoutes: Int = 0,
    val totalRoutes: Int = 0,
    val bestSubscriptionId: String? = null,
) {
    /** Row key: the country code lowercased, "other" when blank. */
    val key: String get() = countryCode.ifBlank { "other" }.lowercase()
}
