package com.veldario.vpn.ui.connect

import androidx.compose.ui.graphics.vector.ImageVector

/** Resolved text and icon for a banner. */
data class BannerContent(
    val title: String,
    val message: String?,
    val action: String?,
    val icon: ImageVector,
    val warn: Boolean,
)
