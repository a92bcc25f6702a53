package com.veldario.vpn.desktop.ui

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.connection.ConnectionStatus
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.model.LocationSummary
import com.veldario.vpn.ui.model.ServiceSummary

/**
 * Everything the sidebar paints from.
 */
@Immutable
data class SidebarState(
    val section: String,
    val status: ConnectionStatus,
    val location: LocationSummary?,
    val service: ServiceSummary?,
    val unreadNotifications: Int,
    val language: AppLanguage,
    val collapsed: Boolean,
    val updateAvailable: Boolean,
    val supportUnread: Boolean = false,
)
