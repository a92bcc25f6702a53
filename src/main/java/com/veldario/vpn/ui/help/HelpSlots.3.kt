package com.veldario.vpn.ui.help

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.veldario.vpn.core.model.SupportReplyResult
import com.veldario.vpn.ui.screens.BugReportActions
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun TicketRoute(
    vm: VeldarioAppViewModel,
    nav: ShellNavigator,
    ticketId: String,
) {
    val known = vm.uiState?.tickets?.firstOrNull { it.id == ticketId }
    var load by remember(ticketId) { mutableStateOf(TicketLoad.Loading) }
    // Status and topic start from the cached ticket list so the header can show before the fetch
    // ends; both stay null if the ticket isn't cached.
    var status by remember(ticketId) { mutableStateOf(known?.let { TicketStatus.of(it.status) }) }
    var topic by remember(ticketId) {
        mutableStateOf(known?.let { HelpCategory.fromTicket(it.category)?.label })
    }
    var messages by remember(ticketId) { mutableStateOf(emptyList<ThreadMessage>()) }
    // Saveable and keyed on ticketId, so a draft survives recreation but is not carried over to
    // another ticket.
    var reply by rememberSaveable(ticketId) { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var replyFailed by remember { mutableStateOf(false) }
    var attempt by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Keyed on attempt as well as ticketId, so onRetry's increment restarts the fetch, and
    // switching tickets cancels the old one.
    LaunchedEffect(ticketId, attempt) {
        // When offline, no fetch is tried and the screen goes straight to Offline.
        if (!vm.deviceOnline) {
            load = TicketLoad.Offline
            return@LaunchedEffect
        }
        load = TicketLoad.Loading
        attemptCatching { fetchTicketReply(vm, ticketId) }.onSuccess { reply ->
            status = TicketStatus.of(reply.ticket.status)
            // Falls back to the earlier topic when the server's category maps to no label.
            topic = HelpCategory.fromTicket(reply.ticket.category)?.label ?: topic
            // Without a thread from the server, the ticket's own message is shown
            // as the first entry.
            val firstMessage = reply.ticket.messageText
                .takeIf { it.isNotBlank() && reply.messages.isEmpty() }
            messages = threadMessages(reply.messages, System.currentTimeMillis()).ifEmpty {
                firstMessage?.let {
                    listOf(
                        ThreadMessage(
                            id = "first",
                            author = ThreadAuthor.You,
                            text = it.trim(),
                            agoMillis = parseInstantMillis(reply.ticket.lastActivityAt)
                                ?.let { at -> System.currentTimeMillis() - at },
                        ),
                    )
                } ?: emptyList()
            }
            load = TicketLoad.Loaded
        }.onFailure {
            // A failure counts as Offline if the device went offline meanwhile, otherwise Failed.
            load = if (vm.deviceOnline) TicketLoad.Failed else TicketLoad.Offline
        }
    }

    TicketScreen(
        state = TicketUiState(
            ticketId = ticketId,
            topicLabel = topic,
            status = status,
            load = load,
            messages = messages,
            reply = reply,
            replyNeedsRedaction = reply.isNotBlank() &&
                BugReportActions.validatedMessage(reply) == null,
            sending = sending,
            replyFailed = replyFailed,
        ),
        actions = TicketActions(
            onBack = nav::back,
            onRetry = { attempt++ },
            onReplyChange = { reply = it; replyFailed = false },
            onSend = {
                sendReply(scope, reply, sending, vm, ticketId, { status = it }, { messages = it }, { replyFailed = it }) { sending = it }
            },
            onOpenHelp = { nav.go(AppDestination.Help) },
        ),
    )
}

/** Sends the reply on the ticket and updates the thread with the result. */
private fun sendReply(
    scope: CoroutineScope,
    reply: String,
    sending: Boolean,
    vm: VeldarioAppViewModel,
    ticketId: String,
    setStatus: (TicketStatus?) -> Unit,
    setMessages: (List<ThreadMessage>) -> Unit,
    setReplyFailed: (Boolean) -> Unit,
    setSending: (Boolean) -> Unit,
) {
    val body = reply.trim()
    // Sending blocks a second send while one is in flight; the trimmed body must pass the same
    // check that drives replyNeedsRedaction.
    if (sending || body.isBlank() || BugReportActions.validatedMessage(body) == null) return
    // Set before launching so a second tap already sees sending as true.
    setSending(true)
    scope.launch {
        attemptCatching<SupportReplyResult> { vm.replyToTicket(ticketId, body) }
            .onSuccess { result ->
                setStatus(TicketStatus.of(result.ticket.status))
                // Without a thread from the server, the sent reply becomes the
                // newest entry.
                setMessages(
                    threadMessages(result.messages, System.currentTimeMillis()).ifEmpty {
                        // agoMillis is 0 because the reply was just sent.
                        listOf(
                            ThreadMessage(
                                id = "sent",
                                author = ThreadAuthor.You,
                                text = body,
                                agoMillis = 0,
                            ),
                        )
                    },
                )
                setReplyFailed(false)
            }
            .onFailure { setReplyFailed(true) }
        // Runs after either outcome, so sending is always re-enabled.
        setSending(false)
    }
}
