/*
 * Models each stage of sending a help request as a closed set, where Sent may carry a ticket id.
 */
package com.veldario.vpn.ui.help

import androidx.compose.runtime.Immutable

@Immutable
sealed interface HelpSendState {
    data object Idle : HelpSendState
    data object Sending : HelpSendState
    data class Sent(val ticketId: String?) : HelpSendState
    data object Queued : HelpSendState
    data object Failed : HelpSendState
}
