package com.veldario.vpn.ui.settings

import androidx.compose.runtime.Stable

/** Stable bundle of the app picker's callbacks; each defaults to a no-op. */
@Stable
class IranAppsActions(
    val onBack: () -> Unit = {},
    val onQuery: (String) -> Unit = {},
    val onToggle: (String, Boolean) -> Unit = { _, _ -> },
    val onApply: () -> Unit = {},
    val onBrowse: (() -> Unit)? = null,
)
