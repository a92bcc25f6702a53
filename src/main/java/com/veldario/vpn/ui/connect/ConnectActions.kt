package com.veldario.vpn.ui.connect

import androidx.compose.runtime.Stable
import com.veldario.vpn.core.vpn.ConnectFailureAction
import com.veldario.vpn.ui.connection.ConnectTapAction

/** Bundle of callbacks for the connect screen; each defaults to a no-op. */
@Stable
class ConnectActions(
    val onAction: (ConnectTapAction) -> Unit = {},
    val onOpenLocations: () -> Unit = {},
    val onSmartChoice: () -> Unit = {},
    val onOpenReport: () -> Unit = {},
    val onOpenNotifications: () -> Unit = {},
    val onOpenService: () -> Unit = {},
    val onBannerAction: (ConnectBanner) -> Unit = {},
    val onBannerDismiss: (ConnectBanner) -> Unit = {},
    val onBannerShown: (ConnectBanner) -> Unit = {},
    val onShareServer: () -> Unit = {},
    val onOpenUpdate: () -> Unit = {},
    val onFailureAction: (ConnectFailureAction) -> Unit = {},
    val onCopyExitIp: (String) -> Unit = {},
)
