package com.veldario.vpn.desktop.ui

import com.veldario.vpn.ui.copy.AppLanguage

/**
 * Everything the sidebar acts on, bundled into one object so call sites pass
 * a single value instead of one callback per action.
 */
class SidebarActions(
    val onSection: (route: String) -> Unit,
    val onStatus: () -> Unit,
    val onService: () -> Unit,
    val onNotifications: () -> Unit,
    val onLanguage: (AppLanguage) -> Unit,
    val onToggleCollapsed: () -> Unit,
    val onUpdate: () -> Unit,
)
