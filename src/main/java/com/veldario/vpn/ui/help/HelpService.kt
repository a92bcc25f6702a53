package com.veldario.vpn.ui.help

import androidx.compose.runtime.Immutable

/**
 * One subscription a ticket can be filed about, as the service chips show it. Built from
 * [ticketServices]: the subscription's id and display name.
 */
@Immutable
data class HelpService(
    val id: String,
    val name: String,
)
