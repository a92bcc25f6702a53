package com.veldario.vpn.ui.supportinbox

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.help.TicketStatus

/**
 * One conversation in the support inbox. [title] is bilingual copy; [snippet] is a short plain
 * preview of the conversation, if any.
 */
@Immutable
data class InboxRow(
    val id: String,
    val title: Copy,
    val status: TicketStatus,
    val snippet: String?,
    val ageMillis: Long?,
    val unread: Boolean,
)
