package com.veldario.vpn.ui.connect

import androidx.compose.runtime.Immutable
import com.veldario.vpn.core.vpn.ConnectFailureAction
import com.veldario.vpn.ui.connection.ConnectTapAction

/**
 * What one tap on the Connect button resolves to.
 */
@Immutable
sealed interface MainAction {
    /** A single, typed action carried by a tap. */
    data class Tap(val action: ConnectTapAction) : MainAction

    /** A single, typed action for a connection failure. */
    data class Failure(val action: ConnectFailureAction) : MainAction
}
