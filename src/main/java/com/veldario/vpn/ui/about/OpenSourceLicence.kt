package com.veldario.vpn.ui.about

import androidx.compose.runtime.Immutable

/**
 * One third-party library the app builds on, with its holder and licence.
 */
@Immutable
data class OpenSourceLicence(
    val name: String,
    val holder: String,
    val licence: String,
)
