/*
 * Two composable entry points bind the support inbox screens to the shared SupportInbox store,
 * rendering whatever its state flow currently holds. The inbox slot triggers one background
 * refresh and routes row taps to a thread destination. The thread slot registers itself as the
 * open thread, polls while shown, marks the thread read and builds a TicketUiState from the
 * thread, the outbox and the local draft. Sending goes through SupportInbox.send, and local flags
 * block duplicate sends and drive the error display.
 */
package com.veldario.vpn.ui.supportinbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.supportinbox.SupportInbox
import com.veldario.vpn.core.supportinbox.SupportInboxRules
import com.veldario.vpn.ui.bugreport.openBugReport
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.help.TicketActions
import com.veldario.vpn.ui.help.TicketLoad
import com.veldario.vpn.ui.help.TicketScreen
import com.veldario.vpn.ui.help.TicketUiState
import com.veldario.vpn.ui.screens.BugReportActions
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SupportInboxSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    val state by SupportInbox.state.collectAsState()
    // Keyed on Unit, so the refresh runs once when the slot enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { SupportInbox.refreshInBackground() }
    // Sampled on every recomposition, so relative times in rows move forward only when something
    // recomposes.
    val now = System.currentTimeMillis()
    val rows = inboxRows(state, now)
    SupportInboxScreen(
        rows = rows,
        actions = SupportInboxActions(
            onBack = remember(nav) { nav::back },
            onOpen = remember(nav) { { id: String -> nav.go(AppDestination.SupportThread(id)) } },
            onReport = remember(vm, nav) { { vm.openBugReport(nav) } },
        ),
    )
}

@Composable
fun SupportThreadSlot(vm: VeldarioAppViewModel, nav: ShellNavigator, threadId: String) {
    val scope = rememberCoroutineScope()
    val state by SupportInbox.state.collectAsState()
    // The draft survives configuration changes and resets when threadId changes. The sending and
    // error flags use plain remember and are not restored.
    var reply by rememberSaveable(threadId) { mutableStateOf("") }
    var replySending by remember { mutableStateOf(false) }
    var replyError by remember { mutableStateOf(false) }

    // Marks this thread as the open one while the screen is shown.
    DisposableEffect(threadId) {
        SupportInbox.openThreadId = threadId
        onDispose {
            // Clears only its own id, so a newer thread screen that has already taken the slot
            // before this dispose runs keeps its value.
            if (SupportInbox.openThreadId == threadId) SupportInbox.openThreadId = null
        }
    }
    // Refreshes on entry and then every three minutes while open.
    LaunchedEffect(threadId) {
        // The loop ends only when the effect is cancelled, that is, when threadId changes or the
        // screen leaves composition.
        while (true) {
            SupportInbox.refreshNow(background = true)
            delay(SupportInboxRules.OPEN_CHAT_POLL_MS)
        }
    }

    // Null when the latest state lacks this id, which shows the screen as Failed with no messages.
    val thread = state.threads.firstOrNull { it.id == threadId }

    // Marks the thread read whenever it shows up unread.
    LaunchedEffect(threadId, thread?.unread) {
        // Keying on unread reruns the effect each time the thread turns unread again while open.
        if (thread?.unread == true) SupportInbox.markRead(threadId)
    }

    val now = System.currentTimeMillis()
    val hasText = reply.isNotBlank()
    // A blank draft is never flagged. Only non-blank text that validatedMessage rejects is.
    val replyInvalid = hasText && BugReportActions.validatedMessage(reply) == null

    val ui = TicketUiState(
        ticketId = thread?.ticketRef ?: "\u2014",
        topic = SupportInboxCopy.chatTitle,
        status = thread?.let { ticketStatusOf(it.threadStatus) },
        load = if (thread == null) TicketLoad.Failed else TicketLoad.Loaded,
        messages = thread?.let { chatMessages(it, state.outbox, now) } ?: emptyList(),
        reply = reply,
        replyUnsafe = replyInvalid,
        sending = replySending,
        replyFailed = replyError,
        replyAllowed = thread?.canReply,
        footnote = AppBrand.current.botHandle?.let {
            text(SupportInboxCopy.alsoInBot.with("bot" to HxFormat.ltr(it)))
        },
        replyBlockedNote = if (thread != null && !thread.canReply) {
            text(SupportInboxCopy.cannotReply)
        } else null,
        screenTag = "screen_support_thread",
    )

    // onReply cuts input to REPLY_MAX_CHARS and clears any earlier send error. onSend reads the
    // current draft.
    TicketScreen(
        state = ui,
        actions = TicketActions(
            onBack = remember(nav) { nav::back },
            onReply = { v: String -> reply = v.take(SupportInboxRules.REPLY_MAX_CHARS); replyError = false },
            onSend = {
                val msg = BugReportActions.validatedMessage(reply)
                if (msg != null && !replySending) {
                    // Set before launching, so a second tap during the send fails the guard above.
                    replySending = true
                    scope.launch {
                        val outcome = SupportInbox.send(threadId, msg)
                        replySending = false
                        if (outcome == null) {
                            // Without a result the reply only counts as taken
                            // if it is waiting in the outbox.
                            val queued = SupportInbox.state.value.outbox.any {
                                // A queued entry counts only if it belongs to this thread and its
                                // text equals the trimmed validated message.
                                it.threadId == threadId && it.text == msg.trim()
                            }
                            if (queued) reply = "" else replyError = true
                        } else {
                            // Any non-null outcome clears the draft without inspecting what it
                            // holds.
                            reply = ""
                        }
                    }
                }
            },
            onNewMessage = remember(vm, nav) { { vm.openBugReport(nav) } },
            onRetryMessage = remember { { id: String -> SupportInbox.retry(id) } },
        ),
    )
}
