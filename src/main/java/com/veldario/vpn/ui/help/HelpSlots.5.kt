package com.veldario.vpn.ui.help

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.platform.Context
import com.veldario.vpn.ui.screens.supportDraftForCurrentState
import com.veldario.vpn.ui.shell.VeldarioAppViewModel

/** Name of this client as sent with support tickets. */
private val CLIENT_NAME: String = "${AppBrand.current.nameEn} Windows"

/**
 * Delivers one finished help draft to the right channel and records the outcome on it.
 */
private suspend fun deliverHelp(
    vm: VeldarioAppViewModel,
    context: Context,
    draft: HelpDraft,
    ticketChannel: Boolean,
    services: List<Subscription>,
    network: String?,
) {
    draft.send = HelpSendState.Sending
    val result = if (ticketChannel) {
        sendTicket(vm, draft, services, network)
    } else {
        sendReport(vm, context, draft)
    }
    draft.send = result
    if (result is HelpSendState.Sent) {
        // The message is cleared only after success, so a failed send keeps the text for a retry;
        // only tickets reload the view model.
        draft.clearMessage()
        if (ticketChannel) vm.reload()
    }
}

private suspend fun sendTicket(
    vm: VeldarioAppViewModel,
    draft: HelpDraft,
    services: List<Subscription>,
    network: String?,
): HelpSendState {
    // Pick the draft's subscription, else the selected one if it is still listed, else the first;
    // with no subscriptions the ticket fails.
    val service = services.firstOrNull { it.id == draft.subscriptionId }
        ?: vm.selectedSubscription?.takeIf { services.any { s -> s.id == it.id } }
        ?: services.firstOrNull()
        ?: return HelpSendState.Failed

    // Machine details travel only when the attach toggle is on; the network line, else the
    // app name, fills the connection field.
    val details = draft.attachDetails
    // A null draft ends as Failed before anything is sent.
    val ticket = supportDraftForCurrentState(
        services = services,
        subscriptionId = service.id,
        connectionMode = network?.takeIf { details && safeLine(it) } ?: CLIENT_NAME,
        tunnelName = if (details) "$CLIENT_NAME ${appVersionLine()} / ${deviceLine()}" else "$CLIENT_NAME ${appVersionLine()}",
        category = (draft.category ?: HelpCategory.Other).ticketKey,
        details = composeNote(draft.note, if (details) machineContext(vm, network) else null),
        screenshotPngBase64 = draft.screenshot,
    ) ?: return HelpSendState.Failed
    // Any failure from the repository becomes Failed; success carries the new ticket id.
    return attemptCatching { vm.repository.createSupportTicket(ticket) }
        .fold({ HelpSendState.Sent(it.id) }, { HelpSendState.Failed })
}
