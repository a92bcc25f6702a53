package com.veldario.vpn.desktop.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

import com.veldario.vpn.ui.copy.Copy

/** One sidebar nav row: its route, label, icon, test tag, and an optional badge. */
@Immutable
data class SidebarItem(
    val route: String,
    val label: Copy,
    val icon: ImageVector,
    val testTag: String,
    val badge: Int = 0,
    /** If true, shows an unread dot. */
    val dot: Boolean = false,
)
