/*
 * Pairs a display label with the tap action it triggers.
 */
package com.veldario.vpn.ui.connection

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.copy.Copy

@Immutable
data class CopyAction(
    val label: Copy,
    val action: ConnectTapAction,
)
