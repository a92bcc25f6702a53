package com.veldario.vpn.ui.bugreport

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.bugreport.BugCategory
import com.veldario.vpn.core.bugreport.BugReportApp
import com.veldario.vpn.core.bugreport.BugReportBody
import com.veldario.vpn.core.bugreport.BugReportDiagnostic
import com.veldario.vpn.core.bugreport.BugReportLimits
import com.veldario.vpn.core.bugreport.BugReportLinks
import com.veldario.vpn.core.bugreport.BugReportOutbox
import com.veldario.vpn.core.bugreport.BugReportRedaction
import com.veldario.vpn.core.bugreport.BugReportState
import com.veldario.vpn.core.bugreport.SubmitResult
import com.veldario.vpn.core.bugreport.subscriptionRef
import com.veldario.vpn.core.bugreport.tailWithin
import com.veldario.vpn.core.data.DiagnosticReporter
import com.veldario.vpn.core.data.SecureManualSubscriptionStore
import com.veldario.vpn.core.data.SecureSessionStore
import com.veldario.vpn.core.data.readSupportAttachment
import com.veldario.vpn.platform.Build
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.FilePicker
import com.veldario.vpn.platform.Log
import com.veldario.vpn.platform.NetworkInfo
import com.veldario.vpn.platform.WindowCapture
import com.veldario.vpn.platform.localContext
import com.veldario.vpn.ui.connection.ConnectionCopy
import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.signal
import com.veldario.vpn.ui.settings.copyPlainText
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.AppEvent
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.connectionStatus
import com.veldario.vpn.ui.shell.siteRulesReportLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.Base64
import java.util.Locale
import java.util.WeakHashMap
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min

/**
 * Drafts are kept per view model, weakly, so a report in progress outlives the report window.
 */
private val drafts = WeakHashMap<VeldarioAppViewModel, BugDraft>()

private const val CAPTURE_BUDGET_MS = 1500L
private const val PREVIEW_PX = 240

/**
 * WeakHashMap is not thread-safe, so lookups are serialised. getOrPut gives each view model
 * exactly one draft.
 */
internal fun VeldarioAppViewModel.bugDraft(): BugDraft = synchronized(drafts) { drafts.getOrPut(this) { BugDraft() } }

/**
 * Reconnect loops and kill-switch blocks are filed as disconnects, everything else as
 * a failure to connect.
 */
internal fun suggestedCategory(state: ConnectionState): BugCategory =
    when (state) {
        ConnectionState.Reconnecting, ConnectionState.KillSwitchBlocked -> BugCategory.Disconnects
        else -> BugCategory.CantConnect
    }

/**
 * Opens the report screen. Unless a queued report is on hand, the app window is captured
 * first: within [CAPTURE_BUDGET_MS] when the platform captures the real window, otherwise
 * right away, and a failed capture just leaves the shot out.
 *
 * [category] preselects a type and [prefill] fills the message, both only on a fresh,
 * untouched form so a half-typed description is never overwritten.
 */
internal fun VeldarioAppViewModel.openBugReport(
    nav: ShellNavigator,
    category: BugCategory? = null,
    prefill: String? = null,
) {
    val draft = bugDraft()
    // A finished report is done: opening again starts a new report.
    if (draft.send is BugSendState.Sent) draft.reset()
    if (prefill != null && draft.message.isBlank() && draft.send == BugSendState.Idle) {
        // Capped at the same 2000 characters the sent message is cut to.
        draft.message = prefill.take(BugReportLimits.MESSAGE_MAX)
        // The prefill makes the message non-blank, so the category check below no longer applies.
        // The category has to be set here together with the prefill.
        category?.let { draft.category = it }
    }
    // The caller's category never replaces one picked for a report already being written.
    if (category != null && draft.message.isBlank() && draft.send == BugSendState.Idle) draft.category = category
    if (draft.send is BugSendState.Queued || !WindowCapture.capturesRealWindow) {
        // A queued report keeps what it already has; otherwise the capture is taken directly.
        if (draft.send !is BugSendState.Queued) {
            // A throwing capture leaves the draft without a window shot instead of failing the
            // navigation.
            draft.windowCapture = runCatching { WindowCapture.captureAppWindow() }.getOrNull()
        }
        nav.go(AppDestination.ReportBug)
        return
    }
    // The capture gets at most CAPTURE_BUDGET_MS; a miss navigates without the shot.
    launch {
        // On timeout this stores null, replacing any earlier capture, and navigation still follows
        // after at most CAPTURE_BUDGET_MS.
        draft.windowCapture =
            runCatching { withTimeoutOrNull(CAPTURE_BUDGET_MS) { WindowCapture.captureAppWindow() } }.getOrNull()
        nav.go(AppDestination.ReportBug)
    }
}

@Composable
internal fun BugReportSlot(
    vm: VeldarioAppViewModel,
    nav: ShellNavigator,
) {
    val context = localContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the view model, so a different view model gets its own draft rather than a stale
    // one.
    val draft = remember(vm) { vm.bugDraft() }
    val outbox = remember(context) { sharedOutbox(context) }
    // Returns at once after launching on the view model's scope, so leaving the composition does
    // not stop the watchers.
    LaunchedEffect(draft, outbox) { vm.watchOutbox(draft, outbox) }
    // The "copied…" confirmation clears itself — it must not read as a permanent state.
    LaunchedEffect(draft.refCopied) {
        if (draft.refCopied) {
            delay(2000)
            draft.refCopied = false
        }
    }
    BugReportScreen(
        state = vm.bugReportUiState(draft),
        actions =
            BugReportActions(
                onBack = nav::back,
                onCategory = { draft.category = it },
                onMessage = {
                    draft.message = it
                    if (draft.send == BugSendState.Failed) draft.send = BugSendState.Idle
                },
                onAttachDiagnostics = { draft.attach = it },
                onCaptureWindow = {
                    draft.windowCapture?.let { image ->
                        vm.launch { draft.attachImage(image, "window.jpg", fromWindow = true) }
                    }
                },
                onPickImage = {
                    FilePicker.pickImage(BugReportCopy.screenshotPickTitle.resolve(vm.language))?.let {
                        // Runs on the view model's scope, so the attach finishes even if the
                        // screen is left meanwhile.
                        vm.launch { vm.attachFile(draft, it) }
                    }
                },
                onRemoveScreenshot = { draft.clearShot() },
                onSend = { vm.sendBugReport(context, draft, outbox) },
                onOpenBot = {
                    val sent = draft.send as? BugSendState.Sent
                    val pair =
                        sent?.botLink?.let(BugReportLinks::openPair)
                            ?: AppBrand.current.botAppUri(null)
                                ?.let { it to AppBrand.current.botWebUri(null) }
                    pair?.let { (app, web) -> vm.emit(AppEvent.OpenUri(app, web)) }
                },
                onCopyRef = {
                    (draft.send as? BugSendState.Sent)?.ticketRef?.let {
                        // Copies only when the report was sent and carries a reference.
                        copyPlainText(context, "ref", it)
                        draft.refCopied = true
                    }
                },
                onAnother = {
                    draft.reset()
                    draft.windowCapture = null
                },
                onOpenThread = {
                    (draft.send as? BugSendState.Sent)?.threadId?.let { nav.go(AppDestination.SupportThread(it)) }
                },
            ),
    )
}

/**
 * A set override replaces the shared outbox entirely.
 */
internal fun sharedOutbox(context: Context): BugReportOutbox =
    BugReportOutboxHook.override ?: BugReportOutbox.shared(context) {
        // A missing or unreadable session yields no token.
        runCatching { SecureSessionStore(context.applicationContext).token() }.getOrNull()
    }

/**
 * Starts the outbox watchers once per draft, on the view model's scope: late deliveries
 * update the draft, and coming back online nudges the outbox.
 */
private suspend fun VeldarioAppViewModel.watchOutbox(
    draft: BugDraft,
    outbox: BugReportOutbox,
) {
    // The flag is set before anything launches and is never cleared here. The collectors run on
    // the view model's scope and outlive the composition, so re-entering the screen must not start
    // a second pair.
    if (draft.watching) return
    draft.watching = true
    launch {
        outbox.lateDeliveries.collect { delivery ->
            if (delivery.id == draft.queuedId) {
                // Only the delivery whose id matches this draft's queued report updates it;
                // deliveries for other reports are ignored.
                draft.send = BugSendState.Sent(delivery.ticketRef, delivery.botLink, delivery.threadId)
            }
        }
    }
    // Coming back online retries the queued reports.
    launch {
        // snapshotFlow emits the current value first and then each change. So a flush runs once at
        // start when already online, and again on every offline-to-online change.
        snapshotFlow { deviceOnline }.collect { online ->
            if (online) outbox.flush()
        }
    }
}

@Suppress("CyclomaticComplexMethod")
internal fun VeldarioAppViewModel.bugReportUiState(draft: BugDraft): BugReportUiState {
    val status = connectionStatus()
    val copy = ConnectionCopy.of(status)
    val shot = draft.shotJpeg
    return BugReportUiState(
        category = draft.category,
        message = draft.message,
        // Live, so the redaction banner follows what is being typed.
        messageScrubbed = BugReportRedaction.wouldChange(draft.message),
        messageTooLong = draft.message.length > BugReportLimits.MESSAGE_MAX,
        attachDiagnostics = draft.attach,
        connectionWord = copy.statusWord,
        connectionTone = status.tone,
        context =
            listOfNotNull(
                routeRemark()?.let {
                    BugContextLine(HxIcons.locations, BugReportCopy.contextRoute, it)
                },
                BugContextLine(HxIcons.about, BugReportCopy.contextApp, "3.0.2 (690)"),
                BugContextLine(
                    HxIcons.settings,
                    BugReportCopy.contextPc,
                    Build.VERSION.RELEASE.ifBlank { Build.MODEL },
                ),
                networkType().takeUnless { it == "unknown" }?.let {
                    // Shown only when the type is known.
                    BugContextLine(HxIcons.signal, BugReportCopy.contextNetwork, it)
                },
            ),
        screenshot =
            shot?.let {
                BugShot(
                    label = draft.shotLabel,
                    sizeBytes = it.size,
                    preview = draft.shotPreview,
                    fromWindow = draft.shotFromWindow,
                )
            },
        windowCaptureAvailable = draft.windowCapture != null,
        send = draft.send,
        // A failing session lookup counts as no session.
        signedIn = runCatching { repository.hasMobileSession() }.getOrDefault(false),
        online = deviceOnline,
        refCopied = draft.refCopied,
    )
}

/**
 * Any failure reads as "unknown", which the context list then leaves out.
 */
private fun networkType(): String = runCatching { NetworkInfo.networkType() }.getOrDefault("unknown")

/**
 * The VPN status label, trimmed, scrubbed and capped at 80 characters; null when blank.
 */
private fun VeldarioAppViewModel.routeRemark(): String? {
    // Null for a missing or whitespace-only label. Surrounding spaces are dropped, so "  timeout "
    // becomes "timeout".
    val reason = vpnStatus.label?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return BugReportRedaction.scrub(reason).take(80)
}

/**
 * Submits the draft on the view model's scope and records the outcome on the same draft.
 * Does nothing while a send is running or queued, or when no category is picked.
 */
private fun VeldarioAppViewModel.sendBugReport(
    context: Context,
    draft: BugDraft,
    outbox: BugReportOutbox,
) {
    // Only Sending and Queued block a new submit; Idle, Failed and Sent all let it through.
    if (draft.send == BugSendState.Sending || draft.send is BugSendState.Queued) return
    if (draft.category == null) return
    // Set synchronously, before the coroutine starts, so a second tap in the same frame hits the
    // guard above.
    draft.send = BugSendState.Sending
    launch {
        val body =
            runCatching { buildBugReport(context, draft) }.getOrElse {
                draft.send = BugSendState.Failed
                return@launch
            }
        draft.send =
            when (val result = outbox.submit(body)) {
                is SubmitResult.Sent -> BugSendState.Sent(result.ticketRef, result.botLink, result.threadId)
                is SubmitResult.Queued -> {
                    // Stored so the late-delivery watcher can recognise this report when the
                    // outbox delivers it later.
                    draft.queuedId = result.id
                    BugSendState.Queued(result.rateLimited)
                }
                is SubmitResult.Failed -> BugSendState.Failed
            }
    }
}

/**
 * A null category is sent as Other.
 */
internal suspend fun VeldarioAppViewModel.buildBugReport(
    context: Context,
    draft: BugDraft,
): BugReportBody =
    buildReportBody(
        context = context,
        reportId = draft.reportId,
        category = draft.category ?: BugCategory.Other,
        message = draft.message,
        attach = draft.attach,
        screenshotJpeg = draft.shotJpeg,
    )

/**
 * The on-wire report body. Connection state, diagnostics and the log tail are only
 * included when [attach] is on; the subscription reference is always included.
 */
internal suspend fun VeldarioAppViewModel.buildReportBody(
    context: Context,
    reportId: String,
    category: BugCategory,
    message: String,
    attach: Boolean,
    screenshotJpeg: ByteArray?,
): BugReportBody {
    val status = connectionStatus()
    val app =
        BugReportApp(
            brand = AppBrand.current.key,
            appVersion = "3.0.2",
            versionCode = 690,
            installId = runCatching { preferences.ensureInstallId() }.getOrDefault(""),
            osVersion = Build.VERSION.RELEASE,
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
            locale = languageTag,
        )
    // The message is scrubbed before it is capped, so the 2000-character limit counts the scrubbed
    // text.
    return BugReportBody(
        reportId = reportId,
        category = category.wire,
        message = BugReportRedaction.scrub(message.trim()).take(BugReportLimits.MESSAGE_MAX),
        includeLogs = attach,
        screenshotJpegB64 = screenshotJpeg?.let { Base64.getEncoder().encodeToString(it) },
        app = app,
        // With Advanced off only the "not_shared" marker is sent.
        state =
            if (attach) {
                BugReportState(
                    status.state.name.snake(),
                    routeRemark(),
                    networkType(),
                    null,
                    selectedSubscription?.status?.name?.snake(),
                    // The specific reason, falling back to the error kind and then the VPN error.
                    (status.reason ?: status.errorKind?.name?.snake() ?: vpnStatus.error)?.let { BugReportRedaction.scrub(it).take(80) },
                )
            } else {
                BugReportState("not_shared")
            },
        diagnostics =
            if (attach) {
                // Free-text `message`/`detail` are scrubbed like the log tail.
                DiagnosticReporter.recentForReport(BugReportLimits.DIAGNOSTICS_MAX).map {
                    BugReportDiagnostic(
                        eventType = it.eventType,
                        severity = it.severity,
                        message = it.message?.let(BugReportRedaction::scrub),
                        detail = it.detail?.let(BugReportRedaction::scrub),
                        connectionPhase = it.connectionPhase,
                        networkType = it.networkType,
                        count = it.count,
                        occurredAt = it.occurredAtMillis,
                    )
                }
            } else {
                null
            },
        // The log is read on the IO dispatcher.
        logTail =
            if (attach) {
                // The site-rules line goes in front of the log tail.
                withSiteRulesLine(siteRulesReportLine(), withContext(Dispatchers.IO) { logTail(context) })
            } else {
                null
            },
        subscriptionRef = withContext(Dispatchers.IO) { selectedSubscriptionRef(context) },
    )
}

/**
 * Reference derived from the stored source URL of the selected subscription; null when
 * there is none or the store can't be read.
 */
private fun VeldarioAppViewModel.selectedSubscriptionRef(context: Context): String? {
    val selected = selectedSubscription ?: return null
    return runCatching {
        // The application context is used so the store holds no reference to a shorter-lived
        // context.
        SecureManualSubscriptionStore(context.applicationContext)
            .load()
            .firstOrNull { it.subscriptionId == selected.id && it.sourceUrl.isNotBlank() }
            ?.sourceUrl
            ?.let(::subscriptionRef)
    }.getOrNull()
}

/**
 * Puts the site-rules line in front of the log tail, trimming the tail so the whole
 * stays within 65536.
 */
internal fun withSiteRulesLine(
    line: String?,
    tail: String?,
): String? =
    if (line == null) {
        // With no site-rules line the tail goes out unchanged, and with no tail the line goes out
        // alone.
        tail
    } else if (tail == null) {
        line
    } else {
        "$line\n${tailWithin(tail, BugReportLimits.LOG_TAIL_MAX_BYTES - line.length - 1)}"
    }

/**
 * The end of the app log (or the recent in-memory lines when the file can't be read),
 * scrubbed and cut to 65536; null when there is nothing.
 */
internal fun logTail(context: Context): String? {
    // Flush first so the latest lines are on disk before the tail is read.
    Log.flush(1_000)
    // Log.recent() is used only when the file is missing or reading it throws. An existing but
    // empty file gives a blank string, and that returns null rather than the in-memory lines.
    val text =
        // Only the last 128 KiB of the file is read.
        runCatching {
            File(context.logsDir, "app.log").takeIf { it.isFile }?.let { file ->
                RandomAccessFile(file, "r").use { raf ->
                    val start = (raf.length() - 131_072L).coerceAtLeast(0L)
                    raf.seek(start)
                    // Fits in an Int because the read is at most 131072 bytes.
                    val bytes = ByteArray((raf.length() - start).toInt())
                    raf.readFully(bytes)
                    // The read can start in the middle of a multi-byte UTF-8 character, and the
                    // decoder turns that leading fragment into a replacement character.
                    bytes.toString(Charsets.UTF_8)
                }
            }
        }.getOrNull() ?: Log.recent().joinToString("\n")
    // Scrubbing happens before the cut, so the 65536 limit applies to the text that is actually
    // sent.
    return text.ifBlank { null }?.let { tailWithin(BugReportRedaction.scrub(it), BugReportLimits.LOG_TAIL_MAX_BYTES) }
}

/**
 * Splits only at a lowercase letter or digit followed by a capital. For example,
 * "KillSwitchBlocked" becomes "kill_switch_blocked", and "VPNError" becomes "vpnerror".
 */
private fun String.snake(): String = replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase(Locale.ROOT)

/**
 * Reads a picked image file into the draft; shows a snackbar when it can't be read or encoded.
 */
internal suspend fun VeldarioAppViewModel.attachFile(
    draft: BugDraft,
    file: File,
) {
    val image =
        runCatching {
            val attachment = readSupportAttachment(file, "windows-bug-report")
            withContext(Dispatchers.IO) { ImageIO.read(ByteArrayInputStream(attachment.bytes)) }
        }.getOrNull()
    // A file that can't be read, an image ImageIO can't decode (it returns null), and a failed
    // encode all end in the same snackbar.
    if (image != null && draft.attachImage(image, file.name, false)) return
    snackbarHostState.showSnackbar(BugReportCopy.screenshotFailed.resolve(language))
}

/**
 * Encodes [image] as the draft's screenshot with a preview; false when it can't be encoded.
 */
internal suspend fun BugDraft.attachImage(
    image: BufferedImage,
    label: String,
    fromWindow: Boolean,
): Boolean {
    // A null encode means the image can't be used, and the draft is left untouched.
    val jpeg = withContext(Dispatchers.Default) { WindowCapture.toJpeg(image, BugReportLimits.SCREENSHOT_MAX_BYTES) } ?: return false
    // A preview failure does not block attaching; the shot is kept with a null preview.
    val preview = withContext(Dispatchers.Default) { runCatching { previewOf(image) }.getOrNull() }
    // The fields change only after the JPEG encode succeeded. A failed encode returns earlier and
    // keeps the previous shot intact.
    shotJpeg = jpeg
    shotLabel = label
    shotPreview = preview
    shotFromWindow = fromWindow
    return true
}

/**
 * Scales [image] down so its longer side is at most 480 px.
 */
private fun previewOf(image: BufferedImage): ImageBitmap {
    // The image is only ever scaled down. For example, 1920×1080 gives a scale of 0.25 and a
    // 480×270 preview, while 300×200 stays at scale 1.
    val scale = min(1.0, 480.0 / max(image.width, image.height))
    // An extreme aspect ratio can round a side to 0. For example, 4000×3 scales to 480×0, which is
    // lifted to 1 because BufferedImage rejects a zero size.
    val w = (image.width * scale).toInt().coerceAtLeast(1)
    val h = (image.height * scale).toInt().coerceAtLeast(1)
    val preview = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
    preview.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        drawImage(image, 0, 0, w, h, null)
        // Releases the graphics context; the pixels are already drawn.
        dispose()
    }
    return preview.toComposeImageBitmap()
}
