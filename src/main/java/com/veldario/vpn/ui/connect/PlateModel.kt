package com.veldario.vpn.ui.connect

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.copy.Copy

/**
 * What one control plate shows, as display-ready copy; [title]/[subtitle] are [Copy].
 */
@Immutable
data class PlateModel(
    val flagCode: String?,
    val code: String,
    val title: Copy,
    val subtitle: Copy,
    val millis: Long?,
    val detail: Copy?,
    val verifiedExit: Boolean = false,
    val best: Boolean = false,
)
