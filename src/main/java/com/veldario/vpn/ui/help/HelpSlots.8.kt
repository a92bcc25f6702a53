package com.veldario.vpn.ui.help

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.veldario.vpn.core.supportinbox.InboxState
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.screens.BugReportActions
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.SiteRulesSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// Wraps the outcome of block in a Result, but lets cancellation propagate.
suspend fun <T> attemptCatching(block: suspend () -> T): Result<T> =
  try { Result.success(block()) } catch (cause: CancellationException) { throw cause } catch (cause: Throwable) { Result.failure(cause) }

/**
 * These small getters and setters only read or write the holder's value; writes go through Compose
 * state, so readers of that state recompose.
 */
private fun helpRouteCopiedAt(copiedAt: MutableLongState): Long = copiedAt.longValue

private fun setHelpRouteCopiedAt(copiedAt: MutableLongState, value: Long) {
  copiedAt.longValue = value
}

private fun helpRouteInbox(inbox: State<InboxState>): InboxState = inbox.value

private fun helpRouteSiteRules(siteRules: State<SiteRulesSettings>): SiteRulesSettings = siteRules.value

private fun ticketRouteLoad(load: MutableState<TicketLoad>): TicketLoad = load.value

private fun setTicketRouteLoad(load: MutableState<TicketLoad>, value: TicketLoad) {
  load.value = value
}

private fun ticketRouteStatus(status: MutableState<TicketStatus>): TicketStatus = status.value

private fun setTicketRouteStatus(status: MutableState<TicketStatus>, value: TicketStatus) {
  status.value = value
}

private fun ticketRouteTopic(topic: MutableState<Copy>): Copy = topic.value

private fun setTicketRouteTopic(topic: MutableState<Copy>, value: Copy) {
  topic.value = value
}

private fun ticketRouteMessages(messages: MutableState<List<ThreadMessage>>): List<ThreadMessage> = messages.value

private fun setTicketRouteMessages(messages: MutableState<List<ThreadMessage>>, value: List<ThreadMessage>) {
  messages.value = value
}

private fun ticketRouteReply(reply: MutableState<String>): String = reply.value

private fun setTicketRouteReply(reply: MutableState<String>, value: String) {
  reply.value = value
}

private fun ticketRouteSending(sending: MutableState<Boolean>): Boolean = sending.value

private fun setTicketRouteSending(sending: MutableState<Boolean>, value: Boolean) {
  sending.value = value
}

private fun ticketRouteReplyFailed(replyFailed: MutableState<Boolean>): Boolean = replyFailed.value

private fun setTicketRouteReplyFailed(replyFailed: MutableState<Boolean>, value: Boolean) {
  replyFailed.value = value
}

private fun ticketRouteAttempt(attempt: MutableIntState): Int = attempt.intValue

private fun setTicketRouteAttempt(attempt: MutableIntState, value: Int) {
  attempt.intValue = value
}

@Composable
private fun helpSlotUpdate(vm: VeldarioAppViewModel, nav: ShellNavigator) {
  HelpSlot(vm, nav)
}

@Composable
private fun supportSlotUpdate(vm: VeldarioAppViewModel, nav: ShellNavigator) {
  SupportSlot(vm, nav)
}

@Composable
private fun reportProblemSlotUpdate(vm: VeldarioAppViewModel, nav: ShellNavigator) {
  ReportProblemSlot(vm, nav)
}

private fun helpRouteAttachDetails(draft: HelpDraft, value: Boolean) {
  draft.attachDetails = value
}

private fun helpRouteCategory(draft: HelpDraft, value: HelpCategory) {
  // Picking the category already selected clears it back to null, so the same chip toggles on and
  // off.
  draft.category = if (draft.category == value) null else value
}

private fun helpRouteSubscriptionId(draft: HelpDraft, value: String) {
  draft.subscriptionId = value
}

private fun helpRouteNote(draft: HelpDraft, value: String) {
  draft.note = value
  // Editing the note after a failed send returns the draft to Idle, so the failure no longer shows
  // against text that has not been sent yet.
  if (draft.send == HelpSendState.Failed) draft.send = HelpSendState.Idle
}

private fun helpRouteContact(draft: HelpDraft, value: String) {
  draft.contact = value
}

private fun helpRouteOpenTicket(nav: ShellNavigator, value: String) {
  nav.go(AppDestination.Ticket(value))
}

@Composable
private fun helpRouteUpdate(vm: VeldarioAppViewModel, nav: ShellNavigator, mode: HelpMode) {
  HelpRoute(vm, nav, mode)
}

@Composable
private fun ticketSlotUpdate(vm: VeldarioAppViewModel, nav: ShellNavigator, ticketId: String) {
  TicketSlot(vm, nav, ticketId)
}

/**
 * Typing clears replyFailed in the same step that stores the text, so an earlier send error
 * disappears as soon as the reply changes.
 */
private fun ticketRouteReplyChanged(reply: MutableState<String>, replyFailed: MutableState<Boolean>, value: String) {
  setTicketRouteReply(reply, value)
  setTicketRouteReplyFailed(replyFailed, false)
}

private fun ticketRouteSendClick(
  scope: kotlinx.coroutines.CoroutineScope,
  reply: MutableState<String>,
  sending: MutableState<Boolean>,
  vm: VeldarioAppViewModel,
  ticketId: String,
  status: MutableState<TicketStatus>,
  messages: MutableState<List<ThreadMessage>>,
  replyFailed: MutableState<Boolean>,
) {
  // A null from validatedMessage ends the click here, before the sending flag or any other state
  // is touched.
  val body = BugReportActions.validatedMessage(ticketRouteReply(reply)) ?: return
  // This guard ignores a second click while a send is running. The flag is set before launch, so a
  // repeat click in the same frame also returns here.
  if (ticketRouteSending(sending)) return
  setTicketRouteSending(sending, true)
  // The coroutine gets the same state holders as the screen, so whatever it writes to status,
  // messages, reply or replyFailed shows up on the screen.
  scope.launch { ticketRouteSend(vm, ticketId, body, status, messages, reply, replyFailed, sending) }
}

@Composable
private fun ticketRouteUpdate(vm: VeldarioAppViewModel, nav: ShellNavigator, ticketId: String) {
  TicketRoute(vm, nav, ticketId)
}
