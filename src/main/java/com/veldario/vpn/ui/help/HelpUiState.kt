/*
 * GATHERS THE HELP UI'S STATE INTO ONE IMMUTABLE VALUE: MODE, CATEGORY AND SERVICE CHOICES, THE
 * NOTE AND CONTACT DRAFTS WITH THEIR UNSAFE FLAGS, SEND PROGRESS AND RECENT TICKETS. CANSEND IS
 * WORKED OUT FROM THESE FIELDS ON EVERY READ, SO IT IS NEVER STORED AND CANNOT FALL OUT OF STEP.
 */
package com.veldario.vpn.ui.help

import androidx.compose.runtime.Immutable

/**
 * CONTEXT AND TICKETCHANNEL HAVE NO DEFAULTS, SO EVERY CONSTRUCTION MUST SUPPLY THEM. TICKETS IS
 * NULLABLE, SO NULL STAYS DISTINCT FROM AN EMPTY LIST.
 */
@Immutable
data class HelpUiState(
    val mode: HelpMode = HelpMode.Help,
    val context: HelpContext,
    val attachDetails: Boolean = true,
    val ticketChannel: Boolean,
    val categories: List<HelpCategory> = HelpCategory.entries,
    val category: HelpCategory? = null,
    val services: List<HelpService> = emptyList(),
    val serviceId: String? = null,
    val note: String = "",
    val noteUnsafe: Boolean = false,
    val contact: String = "",
    val contactUnsafe: Boolean = false,
    val screenshot: HelpScreenshot? = null,
    val send: HelpSendState = HelpSendState.Idle,
    val online: Boolean = true,
    val tickets: List<TicketSummary>? = null,
    val ticketLimit: Int = RECENT_TICKETS,
    val bundleCopied: Boolean = false,
    val supportInbox: SupportInboxEntry? = null,
) {
    // SEND ONLY WHEN THE NOTE IS NOT BLANK, NOTHING IS UNSAFE, AND NOT ALREADY SENDING OR QUEUED.
    val canSend: Boolean
        get() = note.isNotBlank() &&
            !noteUnsafe &&
            !contactUnsafe &&
            send != HelpSendState.Sending &&
            send != HelpSendState.Queued
}
