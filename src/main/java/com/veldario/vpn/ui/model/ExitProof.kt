package com.veldario.vpn.ui.model

import androidx.compose.runtime.Immutable

import com.veldario.vpn.ui.copy.Copy

/**
 * Where the tunnel's traffic exits from: country, a masked IP and the time it was verified.
 */
@Immutable
data class ExitProof(
    val countryCode: String,
    val countryName: Copy,
    val maskedIp: String,
    val verifiedAtMillis: Long,
)
