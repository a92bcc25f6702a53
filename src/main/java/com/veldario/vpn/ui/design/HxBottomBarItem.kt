package com.veldario.vpn.ui.design

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Single segment in a bottom bar.
 */
data class HxBottomBarItem(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val testTag: String,
    val badge: Boolean = false,
)
