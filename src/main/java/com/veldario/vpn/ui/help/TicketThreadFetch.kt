/*
 * Loads one ticket's thread through the view model's repository and returns the same result type
 * as a reply.
 */
package com.veldario.vpn.ui.help

import com.veldario.vpn.core.model.SupportReplyResult
import com.veldario.vpn.ui.shell.VeldarioAppViewModel

internal suspend fun fetchTicketThread(
    vm: VeldarioAppViewModel,
    ticketId: String,
): SupportReplyResult = vm.repository.supportTicketThread(ticketId)
