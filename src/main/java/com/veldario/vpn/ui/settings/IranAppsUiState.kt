package com.veldario.vpn.ui.settings

import androidx.compose.runtime.Immutable

/**
 * Immutable render snapshot for the Iran Apps screen. `apps == null` means the
 * program list is still loading.
 */
@Immutable
data class IranAppsUiState(
    val apps: List<IranAppEntry>?,
    val excluded: Set<String>,
    val query: String = "",
    val changed: Boolean = false,
    val connected: Boolean = false,
)
