package com.veldario.vpn.ui.globe

import androidx.compose.runtime.Immutable

/**
 * A country the globe may show as a candidate exit.
 *
 * @property code Country code.
 * @property millis Measured time in ms, or null when unknown.
 */
@Immutable
data class GlobeCandidate(val code: String, val millis: Long? = null)
