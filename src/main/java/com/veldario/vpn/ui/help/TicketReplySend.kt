/*
 * Delegates a reply on the given ticket to the view model's repository and returns its reply
 * result.
 */
package com.veldario.vpn.ui.help

import com.veldario.vpn.core.model.SupportReplyResult
import com.veldario.vpn.ui.shell.VeldarioAppViewModel

internal suspend fun replyToTicket(
    vm: VeldarioAppViewModel,
    ticketId: String,
    text: String,
): SupportReplyResult = vm.repository.replySupportTicket(ticketId, text)
