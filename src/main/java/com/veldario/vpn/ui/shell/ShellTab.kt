package com.veldario.vpn.ui.shell

import androidx.compose.ui.graphics.vector.ImageVector
import com.veldario.vpn.ui.copy.Copy

/** A bottom-bar tab: the route it selects, its label, its icon, and the bar control's testTag. */
data class ShellTab(
    val route: String,
    val label: Copy,
    val icon: ImageVector,
    val testTag: String,
)
