package com.veldario.vpn.ui.help

import androidx.compose.runtime.snapshotFlow
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.platform.Context
import com.veldario.vpn.ui.connection.ConnectionCopy
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.screens.BugReportActions
import com.veldario.vpn.ui.screens.isManualSubscription
import com.veldario.vpn.ui.screens.isOfflineImportMode
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.connectionStatus
import com.veldario.vpn.ui.shell.selectedLocation
import kotlinx.coroutines.flow.first

// Ticket rows exist only outside offline import mode and with a mobile session.
fun VeldarioAppViewModel.ticketServices(): List<Subscription> {
    val data = uiState ?: return emptyList()
    val mobile = !isOfflineImportMode(data.user) && repository.hasMobileSession()
    // Manual subscriptions never appear as ticket services.
    return if (mobile) data.subscriptions.filterNot { it.isManualSubscription() } else emptyList()
}

fun VeldarioAppViewModel.helpContext(network: String?): HelpContext {
    val status = connectionStatus()
    val copy = ConnectionCopy.of(status)
    // Only Alert and Caution tones carry a trouble sentence; other tones leave it null.
    val trouble = if (status.tone == HxTone.Alert || status.tone == HxTone.Caution) copy.sentence else null
    return HelpContext(
        status = copy.statusWord,
        tone = status.tone,
        place = status.exitCountryName
            ?: status.countryName
            ?: selectedLocation()?.countryName,
        trouble = trouble,
        device = deviceLine(),
        app = appVersionLine(),
        network = network,
    )
}

fun VeldarioAppViewModel.helpUiState(
    mode: HelpMode,
    draft: HelpDraft,
    services: List<Subscription>,
    network: String?,
    bundleCopied: Boolean,
    nowMillis: Long = System.currentTimeMillis(),
): HelpUiState {
    // An empty service list means no ticket channel: the Data category is dropped, history is null
    // and no service can be preselected.
    val ticketChannel = services.isNotEmpty()
    // The service falls back from the draft's choice, to the selected subscription if it appears
    // in services, to the first service. Active items are unlimited in Support mode and capped at
    // 3 otherwise.
    return HelpUiState(
        mode = mode,
        context = helpContext(network),
        attachDetails = draft.attachDetails,
        ticketChannel = ticketChannel,
        categories = if (ticketChannel) HelpCategory.entries
        else HelpCategory.entries - HelpCategory.Data,
        category = draft.category,
        services = services.map { HelpService(it.id, it.name) },
        serviceId = draft.subscriptionId
            ?: selectedSubscription?.id?.takeIf { id -> services.any { it.id == id } }
            ?: services.firstOrNull()?.id,
        note = draft.note,
        noteValid = draft.note.isNotBlank() &&
            BugReportActions.validatedMessage(draft.note) == null,
        contact = draft.contact,
        contactValid = BugReportActions.validatedContactHandle(draft.contact) == null,
        screenshot = draft.screenshot?.let {
            HelpScreenshot(it.fileName, it.sizeBytes, draft.screenshotPreview)
        },
        send = draft.send,
        online = deviceOnline,
        history = if (ticketChannel) ticketSummaries(uiState?.tickets.orEmpty(), nowMillis) else null,
        activeLimit = if (mode == HelpMode.Support) Int.MAX_VALUE else 3,
        bundleCopied = bundleCopied,
    )
}

// While offline the message is queued and delivers itself once the device
// reports online.
fun VeldarioAppViewModel.sendHelp(
    context: Context,
    draft: HelpDraft,
    ticketChannel: Boolean,
    services: List<Subscription>,
    network: String?,
) {
    // Repeat taps while a message is sending or queued are ignored, so it is delivered at most
    // once.
    if (draft.send == HelpSendState.Sending || draft.send == HelpSendState.Queued) return
    if (BugReportActions.validatedMessage(draft.note) == null) return
    if (!deviceOnline) {
        // Queued is set before launching, so a second call during the wait returns above.
        draft.send = HelpSendState.Queued
        launch {
            // Wait for the next online state before delivering.
            snapshotFlow { deviceOnline }.first(predicate = { online -> online })
            deliverHelp(context, draft, ticketChannel, services, network)
        }
        return
    }
    draft.send = HelpSendState.Sending
    launch { deliverHelp(context, draft, ticketChannel, services, network) }
}
