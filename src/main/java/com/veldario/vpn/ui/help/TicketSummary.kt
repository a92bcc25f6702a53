package com.veldario.vpn.ui.help

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector
import com.veldario.vpn.ui.copy.Copy

/**
 * One row of the ticket list.
 *
 * [snippet] and [ageMillis] may be null.
 */
@Immutable
data class TicketSummary(
    val id: String,
    /** The category a ticket was filed under. */
    val topic: Copy,
    val topicIcon: ImageVector,
    val snippet: String?,
    val status: TicketStatus,
    val ageMillis: Long?,
)
