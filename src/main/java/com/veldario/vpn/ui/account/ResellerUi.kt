package com.veldario.vpn.ui.account

import androidx.compose.runtime.Immutable

/**
 * Reseller details for the UI: the text lines to show.
 */
@Immutable
data class ResellerUi(

    val lines: List<String>,

)
