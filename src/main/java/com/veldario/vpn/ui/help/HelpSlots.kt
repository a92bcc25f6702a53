/*
 * Builds the help, support, report-problem and ticket-thread screens, and delivers help messages
 * either as support tickets or as bug reports. HelpRoute keeps one HelpDraft from the view model
 * and rebuilds HelpUiState from it on each recomposition. Its actions write into that draft
 * through the small helpRoute setters. Sending goes from sendHelp to deliverHelp, then to
 * sendTicket when ticket-capable subscriptions exist or to sendReport otherwise, and the outcome
 * is written back to the draft as a HelpSendState. TicketRoute keeps per-ticket state, loads the
 * thread in an effect keyed by ticket id and retry count, and posts replies through sendReply.
 * Every network call goes through attemptCatching, so failures become Result values while
 * coroutine cancellation still propagates.
 */
package com.veldario.vpn.ui.help

import androidx.compose.runtime.Composable
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.veldario.vpn.core.supportinbox.StoredThread
import com.veldario.vpn.core.supportinbox.SupportInbox
import com.veldario.vpn.platform.FilePicker
import com.veldario.vpn.platform.LocalContext
import com.veldario.vpn.ui.bugreport.openBugReport
import com.veldario.vpn.ui.settings.SAFE_REPORT_LABEL
import com.veldario.vpn.ui.settings.copyPlainText
import com.veldario.vpn.ui.settings.safeSupportReport
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.AppEvent
import com.veldario.vpn.ui.shell.RenewHandoff
import com.veldario.vpn.ui.shell.SiteRulesSettings
import com.veldario.vpn.ui.shell.siteRulesSettings
import kotlinx.coroutines.launch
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.snapshotFlow
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.platform.Context
import com.veldario.vpn.ui.connection.ConnectionCopy
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.screens.isManualSubscription
import com.veldario.vpn.ui.screens.isOfflineImportMode
import com.veldario.vpn.ui.shell.connectionStatus
import com.veldario.vpn.ui.shell.selectedLocation
import kotlinx.coroutines.flow.first
import com.veldario.vpn.ui.screens.supportDraftForCurrentState
import com.veldario.vpn.core.bugreport.BugCategory
import com.veldario.vpn.core.bugreport.BugReportLimits
import com.veldario.vpn.core.data.DiagnosticReporter
import com.veldario.vpn.platform.WindowCapture
import com.veldario.vpn.ui.bugreport.buildReportBody
import java.io.ByteArrayInputStream
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.veldario.vpn.core.data.readSupportAttachment
import com.veldario.vpn.core.network.VeldarioRedactor
import com.veldario.vpn.platform.Build
import com.veldario.vpn.platform.NetworkInfo
import com.veldario.vpn.ui.shell.connectionStatus
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.veldario.vpn.core.supportinbox.InboxState
import com.veldario.vpn.ui.copy.Copy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// Entry composables for the help screens: general help, support and problem
// reporting. Each one opens the shared help route in its own mode.

private const val IMAGE_TYPES = "image/*"
/**
 * Label used as the ticket's client app prefix and as the fallback for its connection field.
 */
private val CLIENT_NAME = AppBrand.current.nameEn + " Windows"
private const val PREVIEW_PX = 192

/** ### Entry slots — one screen, three launch modes ***/
@Composable fun HelpSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) = HelpRoute(vm, nav, HelpMode.Help)

/**
 * Support mode lifts the ticket list limit to Int.MAX_VALUE in helpUiState; the other modes show
 * RECENT_TICKETS.
 */
@Composable fun SupportSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) = HelpRoute(vm, nav, HelpMode.Support)

/**
 * Report mode also preselects the Connection category when the draft has none.
 */
@Composable fun ReportProblemSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) = HelpRoute(vm, nav, HelpMode.Report)

/**
 * The draft is shared mutable state: UI actions edit it, and launched send coroutines keep writing
 * their HelpSendState into the same object.
 */
@Composable
private fun HelpRoute(vm: VeldarioAppViewModel, nav: ShellNavigator, mode: HelpMode) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered per view model, so the draft survives recomposition and is fetched again only
    // when vm changes.
    val draft = androidx.compose.runtime.remember(vm) { vm.helpDraft() }
    // Holds the copy time in epoch milliseconds; zero means "not copied", and bundleCopied is
    // derived as value > 0.
    val copied = androidx.compose.runtime.remember { mutableLongStateOf(0L) }
    // Clears the "copied" marker a moment after the report was copied.
    androidx.compose.runtime.LaunchedEffect(copied.longValue) {
        // The effect is keyed on the timestamp, so a second copy restarts the wait: copying at t
        // and again at t+500 clears the marker at t+1700.
        if (copied.longValue > 0L) {
            kotlinx.coroutines.delay(1_200)
            copied.longValue = 0L
        }
    }
    // Keyed on mode, and it fills the category only when it is null, so a category the user
    // already picked is never overwritten.
    androidx.compose.runtime.LaunchedEffect(mode) {
        if (mode == HelpMode.Report && draft.category == null) {
            draft.category = HelpCategory.Connection
        }
    }

    // Computed once per context; null when the network type reads "unknown".
    val network = androidx.compose.runtime.remember(context) { operatorName(context) }
    // Non-empty services decide the ticket path; an empty list sends help as a bug report instead.
    val services = vm.ticketServices()
    val ticketChannel = services.isNotEmpty()
    // Collected so that new or read inbox threads recompose the screen.
    val inbox = SupportInbox.state.collectAsState()

    // The flow is remembered so collectAsState keeps the same flow instance across recompositions
    // rather than restarting collection.
    val siteRulesFlow = remember(vm) { vm.siteRulesSettings }
    // OFF until the flow delivers its first value; the copied support report uses whatever value
    // is current at click time.
    val siteRules = siteRulesFlow.collectAsState(initial = SiteRulesSettings.OFF)
    // After the base state is built, supportInbox is null when there are no threads; otherwise it
    // is an entry whose unread flag is true if any thread is unread.
    val state = vm.helpUiState(
        mode = mode,
        draft = draft,
        services = services,
        network = network,
        bundleCopied = copied.longValue > 0L,
    ).let { ui ->
        ui.copy(
            supportInbox = inbox.value.threads
                .takeIf { it.isNotEmpty() }
                ?.let { threads -> SupportInboxEntry(unread = threads.any(StoredThread::unread)) },
        )
    }
    // A cancelled image picker yields null and nothing is attached. Removing a screenshot clears
    // both the file and its preview. "Write another" only resets the send state to Idle. The
    // Telegram action emits nothing when no Telegram URI is available. Screenshot attachment runs
    // in this composition's scope, while sending runs on the view model.
    HelpScreen(
        state = state,
        actions = HelpActions(
            onBack = nav::back,
            onAttachDetails = { helpRouteAttachDetails(draft, it) },
            onCategory = { helpRouteCategory(draft, it) },
            onService = { helpRouteSubscriptionId(draft, it) },
            onNote = { helpRouteNote(draft, it) },
            onContact = { helpRouteContact(draft, it) },
            onAddScreenshot = {
                FilePicker.pickImage(HelpCopy.screenshotPickTitle.resolve(vm.language))?.let { image ->
                    scope.launch { attachHelpScreenshot(vm, context, draft, image) }
                }
            },
            onRemoveScreenshot = { draft.screenshot = null
                draft.screenshotPreview = null },
            onSend = {
                vm.sendHelp(context, draft, ticketChannel, services, network)
            },
            onWriteAnother = { draft.send = HelpSendState.Idle },
            onOpenTicket = { helpRouteOpenTicket(nav, it) },
            onSeeAllTickets = { nav.go(AppDestination.Support) },
            onCopyBundle = {
                copyPlainText(context, SAFE_REPORT_LABEL, vm.safeSupportReport(siteRules.value))
                copied.longValue = System.currentTimeMillis()
            },
            onTelegram = {
                RenewHandoff.telegramUri(null)?.let { url ->
                    vm.emit(AppEvent.OpenUri(url, RenewHandoff.httpsUri(null)))
                }
            },
            onShowTour = { vm.openTutorial() },
            onReportProblem = { vm.openBugReport(nav) },
            onOpenSupportInbox = { nav.go(AppDestination.SupportInbox) },
        ),
    )
}

/** Shows the page for the support ticket with the given id. */
@Composable
internal fun TicketSlot(vm: VeldarioAppViewModel, nav: ShellNavigator, ticketId: String) {
    TicketRoute(vm, nav, ticketId)
}

/**
 * Shows one ticket thread: cached ticket data seeds the header, a fetch replaces it, and replies
 * are merged into the displayed messages.
 */
@Composable
private fun TicketRoute(
    vm: VeldarioAppViewModel,
    nav: ShellNavigator,
    ticketId: String,
) {
    // Ticket from the cached UI state, used only to show status and topic before the fetch
    // finishes; null when it is not cached.
    val known = vm.uiState?.tickets?.firstOrNull { it.id == ticketId }
    // State keyed by ticketId starts fresh when a different ticket is opened.
    var load by remember(ticketId) { mutableStateOf(TicketLoad.Loading) }
    var status by remember(ticketId) { mutableStateOf(known?.let { TicketStatus.of(it.status) }) }
    var topic by remember(ticketId) {
        mutableStateOf(known?.let { HelpCategory.fromTicket(it.category)?.label })
    }
    var messages by remember(ticketId) { mutableStateOf(emptyList<ThreadMessage>()) }
    // Saveable so an unsent reply survives recreation of saved UI state; it is keyed by ticket so
    // another ticket starts with an empty reply.
    var reply by rememberSaveable(ticketId) { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var replyFailed by remember { mutableStateOf(false) }
    // Retry counter; onRetry increments it, which restarts the load effect.
    var attempt by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // A change of ticketId or attempt cancels the running fetch and starts a new one.
    LaunchedEffect(ticketId, attempt) {
        // Offline devices get the Offline state without any network call.
        if (!vm.deviceOnline) {
            load = TicketLoad.Offline
            return@LaunchedEffect
        }
        load = TicketLoad.Loading
        // On success, the topic keeps its cached label when the server category does not map to a
        // HelpCategory.
        attemptCatching { fetchTicketThread(vm, ticketId) }.onSuccess { result ->
            status = TicketStatus.of(result.ticket.status)
            topic = HelpCategory.fromTicket(result.ticket.category)?.label ?: topic
            // Without a thread from the server, the ticket's own message is shown
            // as the first entry.
            val firstMessage = result.ticket.messageText
                .takeIf { it.isNotBlank() && result.messages.isEmpty() }
            // Message ages are computed against one "now". Example: no server messages and ticket
            // text "  hi  " give a single entry with id "first" and text "hi". Its age is now
            // minus lastActivityAt, or null when that timestamp does not parse.
            messages = threadMessages(result.messages, System.currentTimeMillis()).ifEmpty {
                firstMessage?.let {
                    listOf(
                        ThreadMessage(
                            id = "first",
                            author = ThreadAuthor.You,
                            text = it.trim(),
                            ageMillis = parseInstantMillis(result.ticket.lastActivityAt)
                                ?.let { at -> System.currentTimeMillis() - at },
                        ),
                    )
                } ?: emptyList()
            }
            load = TicketLoad.Loaded
        }.onFailure {
            // Online is checked again, so a device that dropped offline during the request shows
            // Offline rather than Failed.
            load = if (vm.deviceOnline) TicketLoad.Failed else TicketLoad.Offline
        }
    }

    // replyUnsafe flags a non-blank reply that validation rejects; a blank reply is not flagged.
    TicketScreen(
        state = TicketUiState(
            ticketId = ticketId,
            topic = topic,
            status = status,
            load = load,
            messages = messages,
            reply = reply,
            replyUnsafe = reply.isNotBlank() &&
                BugReportActions.validatedMessage(reply) == null,
            sending = sending,
            replyFailed = replyFailed,
        ),
        actions = TicketActions(
            onBack = nav::back,
            onRetry = { attempt++ },
            onReply = { reply = it; replyFailed = false },
            onSend = {
                sendReply(scope, reply, sending, vm, ticketId, { status = it }, { sent ->
                    // A lone locally built reply is appended to the thread; a server thread replaces it.
                    messages = if (sent.singleOrNull()?.id?.startsWith("sent-") == true) messages + sent else sent
                }, { replyFailed = it }) { sending = it }
            },
            onNewMessage = { nav.go(AppDestination.Help) },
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
    // The trimmed text is what is validated and sent, and it is what becomes the local fallback
    // entry.
    val body = reply.trim()
    // Repeated taps, blank replies and replies rejected by validation return without any request.
    if (sending || body.isBlank() || BugReportActions.validatedMessage(body) == null) return
    // Set before launching, so the next recomposition passes sending=true and later taps stop at
    // the guard.
    setSending(true)
    scope.launch {
        attemptCatching<SupportReplyResult> { replyToTicket(vm, ticketId, body) }
            .onSuccess { result ->
                setStatus(TicketStatus.of(result.ticket.status))
                // Without a thread from the server, the sent reply becomes the
                // newest entry.
                setMessages(
                    threadMessages(result.messages, System.currentTimeMillis()).ifEmpty {
                        // The "sent-" id prefix is what TicketRoute checks in order to append this
                        // entry instead of replacing the thread.
                        listOf(
                            ThreadMessage(
                                id = "sent-${UUID.randomUUID()}",
                                author = ThreadAuthor.You,
                                text = body,
                                ageMillis = 0,
                            ),
                        )
                    },
                )
                // A successful send clears any earlier failure banner.
                setReplyFailed(false)
            }
            .onFailure { setReplyFailed(true) }
        // Reached after both success and failure; if the scope is cancelled, the exception
        // propagates out of attemptCatching before this line.
        setSending(false)
    }
}

// Ticket rows exist only outside offline import mode and with a mobile session.
fun VeldarioAppViewModel.ticketServices(): List<Subscription> {
    // With no UI state there are no ticket services, so help falls back to bug reports.
    val data = uiState ?: return emptyList()
    // Tickets need both a non-offline-import user and a mobile session.
    val mobile = !isOfflineImportMode(data.user) && repository.hasMobileSession()
    // Manual subscriptions are excluded, so an account with only manual subscriptions gets the
    // bug-report path.
    return if (mobile) data.subscriptions.filterNot { isManualSubscription(it) } else emptyList()
}

fun VeldarioAppViewModel.helpContext(network: String?): HelpContext {
    val status = connectionStatus()
    val copy = ConnectionCopy.of(status)
    // A trouble sentence is included only for Alert or Caution tones; other tones leave problem
    // null.
    val trouble = if (status.tone == HxTone.Alert || status.tone == HxTone.Caution) copy.sentence else null
    return HelpContext(
        connectionWord = copy.statusWord,
        tone = status.tone,
        location = status.exitCountryName
            ?: status.countryName
            ?: selectedLocation()?.countryName,
        problem = trouble,
        device = deviceLine(),
        appVersion = appVersionLine(),
        network = network,
    )
}

/**
 * nowMillis defaults to the current time and is used only to compute ticket ages.
 */
fun VeldarioAppViewModel.helpUiState(
    mode: HelpMode,
    draft: HelpDraft,
    services: List<Subscription>,
    network: String?,
    bundleCopied: Boolean,
    nowMillis: Long = System.currentTimeMillis(),
): HelpUiState {
    // Without a ticket channel, the Data category is removed from the choices. Service selection
    // prefers the draft's choice, then the selected subscription if it is among services, then the
    // first service. Example: services [a, b], no draft choice and selected c give a.
    // contactUnsafe is true whenever the contact validator returns null.
    val ticketChannel = services.isNotEmpty()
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
        noteUnsafe = draft.note.isNotBlank() &&
            BugReportActions.validatedMessage(draft.note) == null,
        contact = draft.contact,
        contactUnsafe = BugReportActions.validatedContactHandle(draft.contact) == null,
        screenshot = draft.screenshot?.let {
            // The preview may be null while it is still decoding or when the bytes are not an
            // image.
            HelpScreenshot(it.fileName, it.sizeBytes, draft.screenshotPreview)
        },
        send = draft.send,
        online = deviceOnline,
        tickets = if (ticketChannel) ticketSummaries(uiState?.tickets.orEmpty(), nowMillis) else null,
        ticketLimit = if (mode == HelpMode.Support) Int.MAX_VALUE else RECENT_TICKETS,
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
    // Blocks a second send while one is in flight or queued.
    if (draft.send == HelpSendState.Sending || draft.send == HelpSendState.Queued) return
    // A note that fails validation is dropped here without changing the send state.
    if (BugReportActions.validatedMessage(draft.note) == null) return
    if (!deviceOnline) {
        // Queued is set before launching, so the guard above holds while waiting.
        draft.send = HelpSendState.Queued
        // The view model's launch is used, so a queued send outlives the help screen.
        launch {
            // Wait for the next online state before delivering.
            snapshotFlow { deviceOnline }.first(predicate = { online -> online })
            // Channel, services and network are the values captured at the time of the tap, not
            // values re-read at delivery.
            deliverHelp(this@sendHelp, context, draft, ticketChannel, services, network)
        }
        return
    }
    draft.send = HelpSendState.Sending
    launch { deliverHelp(this@sendHelp, context, draft, ticketChannel, services, network) }
}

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
    // Set again here because the queued path arrives with the state still Queued.
    draft.send = HelpSendState.Sending
    val result = if (ticketChannel) {
        sendTicket(vm, draft, services, network)
    } else {
        vm.sendReport(context, draft)
    }
    draft.send = result
    // Only a Sent result clears the message; ticket sends also reload so the new ticket appears in
    // the list.
    if (result is HelpSendState.Sent) {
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
    // Same selection order as the UI's serviceId; with no services the ticket fails without a
    // request.
    val service = services.firstOrNull { it.id == draft.subscriptionId }
        ?: vm.selectedSubscription?.takeIf { services.any { s -> s.id == it.id } }
        ?: services.firstOrNull()
        ?: return HelpSendState.Failed

    // Machine details travel only when the attach toggle is on; the network line, else the
    // app name, fills the connection field.
    val details = draft.attachDetails
    // With details off, the connection field is CLIENT_NAME and the client app field is
    // CLIENT_NAME plus the version. With details on, the network line is used when it passes
    // safeLine, and the device line is appended to the client app. A missing category is sent as
    // Other, and a null draft from supportDraftForCurrentState becomes Failed.
    val ticket = supportDraftForCurrentState(
        subscriptions = services,
        selectedSubscriptionId = service.id,
        operator = network?.takeIf { details && safeLine(it) } ?: CLIENT_NAME,
        clientApp = if (details) "$CLIENT_NAME ${appVersionLine()} / ${deviceLine()}" else "$CLIENT_NAME ${appVersionLine()}",
        errorType = (draft.category ?: HelpCategory.Other).ticketKey,
        note = composeNote(draft.note, if (details) vm.machineContext(network) else null),
        screenshot = draft.screenshot,
    ) ?: return HelpSendState.Failed
    // The created ticket's id is carried in Sent; any non-cancellation error becomes Failed.
    return attemptCatching { vm.repository.createSupportTicket(ticket) }
        .fold({ HelpSendState.Sent(it.id) }, { HelpSendState.Failed })
}

private suspend fun VeldarioAppViewModel.sendReport(
    context: Context,
    draft: HelpDraft,
): HelpSendState {
    val attach = draft.attachDetails
    // The contact is kept only when the validator accepts it and the result is non-blank.
    val contact = BugReportActions.validatedContactHandle(draft.contact)?.takeIf { it.isNotBlank() }
    // The trimmed note is always included, even when empty. Example: note " hi " with contact "@a"
    // gives "hi", a blank line, then "Contact: @a".
    val message = listOfNotNull(
        draft.note.trim(),
        contact?.let { "Contact: $it" },
    ).joinToString("\n\n")

    // JPEG-encode the attached screenshot off-thread.
    val shot: ByteArray? = draft.screenshot?.let { ss ->
        withContext(Dispatchers.IO) {
            // Bytes that do not decode give a null shot, and the report is sent without a
            // screenshot.
            val img = runCatching { ImageIO.read(ByteArrayInputStream(ss.bytes)) }.getOrNull()
                ?: return@withContext null
            // Encoded under the bug report size limit on the IO dispatcher.
            WindowCapture.toJpeg(img, maxBytes = BugReportLimits.SCREENSHOT_MAX_BYTES)
        }
    }

    // The diagnostic event is emitted and flushed before the body is built, and only when details
    // are attached; a missing category is recorded as "other".
    if (attach) {
        DiagnosticReporter.emit("bug_report", "info", draft.category?.bugCategory?.wire ?: "other", null)
        DiagnosticReporter.flush()
    }

    // A failure to build the body ends the send as Failed without contacting the transport.
    val body = attemptCatching {
        buildReportBody(
            context = context,
            reportId = UUID.randomUUID().toString(),
            category = (draft.category ?: HelpCategory.Other).bugCategory,
            message = message,
            attach = attach,
            screenshotJpeg = shot,
        )
    }.getOrElse { return HelpSendState.Failed }

    // The transport returns the send state itself; only a thrown error maps to Failed.
    return attemptCatching { HelpTransport.submitReport(context, body) }.getOrDefault(HelpSendState.Failed)
}

// Maps a help category onto the bug report category.
val HelpCategory.bugCategory: BugCategory
    get() = when (this) {
        // Payment, Account and Data all collapse into the Account bug category.
        HelpCategory.Connection -> BugCategory.CantConnect
        HelpCategory.Speed -> BugCategory.Slow
        HelpCategory.Payment, HelpCategory.Account, HelpCategory.Data -> BugCategory.Account
        HelpCategory.Other -> BugCategory.Other
    }

/** The user's note plus optional machine context, kept only if the combined text passes validation. */
fun composeNote(
    note: String,
    context: String?,
): String {
    val base = note.trim()
    if (context == null) return base
    // Example: note " slow " and context "state=X" give "slow", a blank line, then "-- state=X".
    // That text is kept only if validatedMessage returns it unchanged.
    val composed = "$base\n\n-- $context"
    // Use the combined text only if validation leaves it unchanged; otherwise the note alone.
    return if (BugReportActions.validatedMessage(composed) == composed) composed else base
}

/** Semicolon-separated connection, device, app and network context for a bug report. */
fun VeldarioAppViewModel.machineContext(network: String?): String {
    // Output looks like "state=<name>; location=<code>; device=…; app=…". Location is added only
    // when a country code exists, and reason and network only when they pass safeLine.
    val status = connectionStatus()
    return listOfNotNull(
        "state=${status.state.name}",
        status.countryCode?.let { "location=$it" },
        status.reason?.takeIf(::safeLine)?.let { "reason=$it" },
        "device=${deviceLine()}",
        "app=${appVersionLine()}",
        network?.takeIf(::safeLine)?.let { "network=$it" },
    ).joinToString("; ")
}

// A line is safe to include only if it is non-blank and redaction leaves it unchanged.
private fun safeLine(value: String): Boolean =
    value.isNotBlank() && VeldarioRedactor.redact(value) == value

/**
 * Model and OS release, joined by a middle dot.
 */
private fun deviceLine(): String = "${Build.MODEL} · ${Build.VERSION.RELEASE}"

/**
 * A fixed literal, reused in the ticket's client app field and in machine context.
 */
private fun appVersionLine(): String = "3.0.2 (690)"

/**
 * Only the network type is read; "unknown" maps to null, so no network line is sent.
 */
private fun operatorName(context: Context): String? =
    NetworkInfo.networkType()
        .takeUnless { it == "unknown" }

/**
 * Reads the screenshot file and attaches it to [draft] together with a scaled preview;
 * shows a snackbar when reading fails.
 */
internal suspend fun VeldarioAppViewModel.attachScreenshot(
    context: Context,
    draft: HelpDraft,
    file: File,
) {
    // The attachment is stored before its preview is decoded, so the UI can briefly show the file
    // with a null preview. On failure the snackbar call suspends until the snackbar is dismissed.
    attemptCatching { readSupportAttachment(file, "windows-support-screenshot") }
        .onSuccess { attachment ->
            draft.screenshot = attachment
            // The preview is decoded and scaled off the caller's thread.
            draft.screenshotPreview =
                withContext(Dispatchers.Default) { previewOf(attachment.bytes) }
        }.onFailure {
            snackbarHostState.showSnackbar(
                HelpCopy.screenshotFailed.resolve(language),
            )
        }
}

/** Scaled-down preview of [bytes], or null when they do not decode to an image. */
private fun previewOf(bytes: ByteArray): ImageBitmap? =
    runCatching {
        // ImageIO returns null for unrecognised data; since runCatching is inline, this return
        // exits previewOf with null.
        val source = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
        // Only shrinks: 1920×1080 gives scale 0.2 and 384×216, while 200×100 keeps scale 1.0.
        val scale = minOf(1.0, PREVIEW_EDGE.toDouble() / maxOf(source.width, source.height))
        // Very thin images would round to zero, so each side is floored at 1: 4000×5 gives 384×1.
        val width = (source.width * scale).toInt().coerceAtLeast(1)
        val height = (source.height * scale).toInt().coerceAtLeast(1)
        // ARGB keeps any transparency from the source.
        val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        scaled.createGraphics().run {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(source, 0, 0, width, height, null)
            // Releases the graphics context once drawing is done.
            dispose()
        }
        scaled.toComposeImageBitmap()
    }.getOrNull()

/** Longest edge of the inline preview. */
private const val PREVIEW_EDGE = 384

// Wraps the outcome of block in a Result, but lets cancellation propagate.
suspend fun <T> attemptCatching(block: suspend () -> T): Result<T> =
  try { Result.success(block()) } catch (cause: CancellationException) { throw cause } catch (cause: Throwable) { Result.failure(cause) }

/**
 * Zero means nothing has been copied.
 */
private fun helpRouteCopiedAt(copiedAt: MutableLongState): Long = copiedAt.longValue

private fun setHelpRouteCopiedAt(copiedAt: MutableLongState, value: Long) {
  copiedAt.longValue = value
}

private fun helpRouteInbox(inbox: State<InboxState>): InboxState = inbox.value

private fun helpRouteSiteRules(siteRules: State<SiteRulesSettings>): SiteRulesSettings = siteRules.value

/**
 * These accessors read and write the ticket screen's state holders through their value properties.
 */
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

/**
 * The retry counter is an int state holder, read and written through intValue.
 */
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
  // Tapping the selected category again clears it; tapping a different one switches to it.
  draft.category = if (draft.category == value) null else value
}

private fun helpRouteSubscriptionId(draft: HelpDraft, value: String) {
  draft.subscriptionId = value
}

/**
 * Editing the note after a failure resets the state to Idle so the user can send again.
 */
private fun helpRouteNote(draft: HelpDraft, value: String) {
  draft.note = value
  if (draft.send == HelpSendState.Failed) draft.send = HelpSendState.Idle
}

private fun helpRouteContact(draft: HelpDraft, value: String) {
  draft.contact = value
}

/**
 * Opens the ticket page for the given ticket id.
 */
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
 * Any edit clears the failure flag, matching onReply in TicketRoute.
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
  // The body is the validator's returned text, so a rejected reply stops here before the sending
  // flag is checked.
  val body = BugReportActions.validatedMessage(ticketRouteReply(reply)) ?: return
  if (ticketRouteSending(sending)) return
  setTicketRouteSending(sending, true)
  // The send runs in the given scope and receives every state holder it may update.
  scope.launch { sendTicketReply(vm, ticketId, body, status, messages, reply, replyFailed, sending) }
}

@Composable
private fun ticketRouteUpdate(vm: VeldarioAppViewModel, nav: ShellNavigator, ticketId: String) {
  TicketRoute(vm, nav, ticketId)
}
