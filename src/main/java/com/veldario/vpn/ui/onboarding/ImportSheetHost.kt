/*
 * Runs the subscription import flow. ImportSheetHost keeps the link text, its source, the QR and
 * error flags, the preview, the nickname and the phase in Compose state. From the text it derives
 * a normalized submit reference and a permission flag, and it passes an ImportSheetState snapshot
 * plus ImportSheetActions to either a full-screen or a sheet UI. Two effects react to text
 * changes: one flags text that does not normalize, the other loads a preview. Add hands the
 * reference to onImport. ImportSheetForViewModel connects that callback to importFromSheet, which
 * checks the account, imports, reloads, starts a speed test and posts a snackbar.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.data.SubscriptionImportErrorReason
import com.veldario.vpn.core.data.SubscriptionImportException
import com.veldario.vpn.core.model.ImportPreview
import com.veldario.vpn.core.network.serviceImportReferenceForSubmit
import com.veldario.vpn.desktop.ui.DesktopCopy
import com.veldario.vpn.platform.LocalContext
import com.veldario.vpn.ui.components.QrRead
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.screens.canImportServiceForAccount
import com.veldario.vpn.ui.screens.languageAwareText
import com.veldario.vpn.ui.screens.serviceActionSnackbarMessage
import com.veldario.vpn.ui.shell.AppEvent
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.previewImport
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Wait before flagging typed non-link text as invalid. The preview effect waits only 350 ms, so a
 * typed link that normalizes is previewed before a non-link would be flagged.
 */
internal const val TYPING_PAUSE_MS = 700L

@Composable
fun ImportSheetHost(
    initialLink: String?,
    existingKeys: Set<String>,
    canImport: (String) -> Boolean,
    blockedReason: String?,
    onPreview: suspend (String) -> ImportPreview?,
    onImport: suspend (String, String?) -> ImportOutcome,
    onDismiss: () -> Unit,
    readClipboard: () -> String?,
    initialSource: ImportSource? = if (initialLink.isNullOrBlank()) ImportSource.Typed else ImportSource.Bot,
    firstRun: Boolean = false,
    onOpenBot: () -> Unit = {},
    onDone: (Boolean) -> Unit = {},
) {
    // Saveable state survives recreation. A null initial link becomes an empty string and is
    // trimmed.
    var linkInput by rememberSaveable { mutableStateOf(initialLink?.trim().orEmpty()) }
    // The caller may pass a null source. The effects then treat it as not typed, so they run
    // without waiting, and the state snapshot reports Typed.
    var source by rememberSaveable { mutableStateOf(initialSource) }
    // Plain remember: these flags, the preview and the phase reset when the host is recreated.
    var qrFailed by remember { mutableStateOf(false) }
    var qrNotSubscription by remember { mutableStateOf(false) }
    var linkLookedInvalid by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<ImportPreviewState>(ImportPreviewState.None) }
    var nicknameOpen by rememberSaveable { mutableStateOf(false) }
    var nickname by rememberSaveable { mutableStateOf("") }
    var phase by remember { mutableStateOf(ImportPhase.Editing) }
    var failure by remember { mutableStateOf<String?>(null) }
    var clipboardEmpty by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // A null result means the text is not recognized as an importable reference. It is recomputed
    // only when the text changes.
    val normalizedLink = remember(linkInput) { serviceImportReferenceForSubmit(linkInput) }
    // canImport is called with the raw text, not the normalized reference.
    val permitted = normalizedLink != null && canImport(linkInput)
    // Duplicate is only reported while editing, so the flag clears once an add starts, even if
    // existingKeys later contains this link.
    val duplicate = phase == ImportPhase.Editing &&
        normalizedLink != null &&
        existingKeys.contains(normalizedLink)
    // Computed once and then saved. For example, a valid link opened from the bot starts on Check,
    // while a typed or empty start opens on Link.
    var step by rememberSaveable { mutableStateOf(if (permitted && initialSource != ImportSource.Typed) ImportStep.Check else ImportStep.Link) }
    val qrScanUnavailable = text(DesktopCopy.clipboardNoImage)
    val pickQrTitle = text(DesktopCopy.pickQrTitle)

    // Clipboard, QR and typed input all pass through here. It clears the earlier errors and moves
    // to Check only for permitted input that was not typed, so typing never skips the Link step.
    fun fillLink(value: String, from: ImportSource) {
        linkInput = value.trim()
        source = from
        qrFailed = false
        qrNotSubscription = false
        failure = null
        clipboardEmpty = false
        if (from != ImportSource.Typed &&
            serviceImportReferenceForSubmit(linkInput) != null &&
            canImport(linkInput)
        ) {
            step = ImportStep.Check
        }
    }
    // Maps each QR result either to a filled link or to one of the two QR error flags.
    val qrImport = rememberQrImport(pickQrTitle) { read ->
        when (read) {
            is QrRead.Link -> fillLink(read.link, ImportSource.Qr)
            QrRead.NoCode -> qrFailed = true
            QrRead.NotSubscription -> qrNotSubscription = true
        }
    }

    // "Not a subscription link," only for text that is clearly not a link
    LaunchedEffect(linkInput, permitted) {
        // A change of keys cancels the previous run, so a pending delay from an earlier keystroke
        // never sets the flag. Resetting first clears any earlier error.
        linkLookedInvalid = false
        // Empty or whitespace-only text is never flagged.
        if (linkInput.isBlank()) return@LaunchedEffect
        if (normalizedLink == null) {
            // Typed input waits for a pause in typing, so the error
            // does not flash on every keystroke
            if (source == ImportSource.Typed) delay(TYPING_PAUSE_MS)
            // Text from the clipboard, a QR code or the bot is flagged at once, without the pause.
            linkLookedInvalid = true
        }
    }

    // Keyed on the normalized reference, so edits that leave it unchanged do not fetch again.
    LaunchedEffect(normalizedLink, permitted) {
        preview = ImportPreviewState.None
        if (!permitted) return@LaunchedEffect
        // Typed input is only previewed once typing pauses
        if (source == ImportSource.Typed) delay(350)
        preview = ImportPreviewState.Loading
        // A preview error must not leave the preview loading
        val result = try {
            // The preview receives the raw text, not the normalized reference.
            onPreview(linkInput)
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so that a superseded run stops instead of being shown as
            // Unavailable.
            throw cancellation
        } catch (e: Exception) {
            null
        }
        // Stops here if the effect was cancelled while onPreview was returning, so a stale result
        // is never written.
        currentCoroutineContext().ensureActive()
        // A null result, or an exception turned into null, shows Unavailable.
        preview = result?.let(ImportPreviewState::Ready) ?: ImportPreviewState.Unavailable
    }

    // Rebuilt on every recomposition. A local failure message takes precedence over blockedReason,
    // and any block reason disables adding.
    val state = ImportSheetState(
        link = linkInput,
        source = source ?: ImportSource.Typed,
        linkValid = permitted,
        step = step,
        submitLink = normalizedLink,
        showLinkError = linkLookedInvalid,
        qrFailed = qrFailed,
        qrNotSubscription = qrNotSubscription,
        preview = preview,
        duplicate = duplicate,
        nicknameOpen = nicknameOpen,
        nickname = nickname,
        phase = phase,
        failure = failure ?: blockedReason,
        canAdd = blockedReason == null,
        clipboardEmpty = clipboardEmpty,
        firstRun = firstRun,
        prefilled = !initialLink.isNullOrBlank(),
    )

    val actions = ImportSheetActions(
        onLinkChange = { fillLink(it, ImportSource.Typed) },
        onPaste = {
            val clip = readClipboard()
            if (clip != null) {
                // A clipboard text that does not normalize is kept as it is, so the invalid-link
                // flag shows without waiting.
                fillLink(serviceImportReferenceForSubmit(clip) ?: clip, ImportSource.Clipboard)
            } else {
                // fillLink clears this flag on the next input.
                clipboardEmpty = true
            }
        },
        onScanQr = {
            qrFailed = false
            qrNotSubscription = false
            if (!qrImport.scan()) failure = qrScanUnavailable
        },
        onPickImage = {
            qrFailed = false
            qrNotSubscription = false
            qrImport.pickImage()
        },
        onOpenNickname = { nicknameOpen = true },
        onNicknameChange = { nickname = it },
        onAdd = {
            if (phase == ImportPhase.Editing && permitted) {
                // The reference and nickname are captured at tap time. A blank nickname becomes
                // null.
                val link = normalizedLink
                val name = nickname.trim().ifBlank { null }
                scope.launch {
                    if (link == null) return@launch
                    // Leaving Editing makes the onAdd guard reject further taps until the outcome
                    // is known.
                    phase = ImportPhase.Adding
                    failure = null
                    // Added and Duplicate end the flow. Failed returns to Editing with the message
                    // so the user can retry.
                    phase = when (val outcome = onImport(link, name)) {
                        ImportOutcome.Added -> ImportPhase.Added
                        ImportOutcome.Duplicate -> ImportPhase.Duplicate
                        is ImportOutcome.Failed -> {
                            failure = outcome.message
                            ImportPhase.Editing
                        }
                    }
                }
            }
        },
        onDone = { onDone(addsAndConnects(state)) },
        onDismiss = onDismiss,
        onChangeLink = {
            source = ImportSource.Typed
            qrFailed = false
            qrNotSubscription = false
            failure = null
            nickname = ""
            nicknameOpen = false
            step = ImportStep.Link
        },
        onContinue = {
            if (permitted) step = ImportStep.Check
            else if (linkInput.isNotBlank()) linkLookedInvalid = normalizedLink == null
        },
        onOpenBot = onOpenBot,
    )

    // First run shows the full-screen layout; otherwise the same state and actions drive the
    // sheet.
    if (firstRun) {
        // First run: the import takes over the whole screen instead of a sheet
        ImportScreen(state = state, actions = actions)
    } else {
        ImportSheet(state = state, actions = actions)
    }
}

/**
 * Keys compared against the normalized link for duplicate detection. Each subscription contributes
 * its group key, or its id when it has no group key; without UI state the set is empty.
 */
internal fun VeldarioAppViewModel.importedLinkKeys(): Set<String> {
    val current = uiState ?: return emptySet()
    return current.subscriptions
        .map { current.subscriptionGroupKeys[it.id] ?: it.id }
        .toSet()
}

/**
 * Imports a subscription link from the import sheet.
 *
 * @receiver the view model that owns the import.
 * @param link the subscription reference entered by the user.
 * @param nickname the optional local subscription nickname.
 * @return [ImportOutcome.Added] on success, otherwise [ImportOutcome.Failed] with a message.
 */
internal suspend fun VeldarioAppViewModel.importFromSheet(link: String, nickname: String?): ImportOutcome {
    // Without UI state there is no user to check, so the generic failure is returned.
    val current = uiState ?: return ImportOutcome.Failed(OnboardingCopy.importFailed.resolve(language))
    // Checks the reference against the current user, returning the account block reason if there
    // is one, or the invalid-link copy otherwise.
    if (!canImportServiceForAccount(current.user, link)) {
        return ImportOutcome.Failed(
            accountBlockReason ?: OnboardingCopy.importInvalid.resolve(language),
        )
    }
    // The language tag is captured before the suspending import for use in the snackbar.
    val lang = languageTag
    // Any throwable from the import is mapped by importFailureCopy, and the return inside
    // getOrElse leaves the function.
    val result = runCatching {
        repository.importSubscription(link, nickname, false)
    }.getOrElse { return ImportOutcome.Failed(importFailureCopy(it).resolve(language)) }
    onboardingIntents.lastAddedId = result.subscriptionId
    // Falls back to reload() when reloadNow(true) returns false.
    if (!reloadNow(true)) reload()
    speedTest.launch(true)
    // Show the result snackbar in the view model's scope so it outlives the import sheet
    launch {
        snackbarHostState.showSnackbar(
            serviceActionSnackbarMessage(
                lang,
                languageAwareText(lang, "افزودن اشتراک", "Add subscription"),
                result,
            ),
        )
    }
    return ImportOutcome.Added
}

/** Maps an import failure to the copy shown to the user. */
fun importFailureCopy(error: Throwable): Copy {
    // A SubscriptionImportException supplies its own reason. Otherwise the network exception type
    // decides; for example, a SocketTimeoutException becomes NetworkTimeout.
    val reason = (error as? SubscriptionImportException)?.reason ?: when (error) {
        is UnknownHostException, is ConnectException -> SubscriptionImportErrorReason.PanelUnreachable
        is SocketTimeoutException -> SubscriptionImportErrorReason.NetworkTimeout
        is SSLException -> SubscriptionImportErrorReason.SecureConnectionUnsupported
        else -> null
    }
    // Exhaustive over every reason plus null, so a new enum value needs a branch here.
    return when (reason) {
        SubscriptionImportErrorReason.PanelUnreachable -> OnboardingCopy.importPanelUnreachable
        SubscriptionImportErrorReason.NetworkTimeout -> OnboardingCopy.importTimeout
        SubscriptionImportErrorReason.SecureConnectionUnsupported -> OnboardingCopy.importSecureFailed
        SubscriptionImportErrorReason.PanelRefused -> OnboardingCopy.importRefused
        // These four reasons all show the no-servers copy.
        SubscriptionImportErrorReason.ResponseTooLarge,
        SubscriptionImportErrorReason.EmptyResponse,
        SubscriptionImportErrorReason.NoConfigs,
        SubscriptionImportErrorReason.UnsupportedProtocol,
        -> OnboardingCopy.importNoServers
        SubscriptionImportErrorReason.UntrustedSource -> OnboardingCopy.importUntrusted
        // Unknown reasons and unmapped exceptions show the generic failure.
        SubscriptionImportErrorReason.Unknown, null -> OnboardingCopy.importFailed
    }
}

/**
 * Shows the import sheet wired to the view model.
 *
 * @param vm the view model that owns app state and reload work.
 * @param link the initial subscription link, if any.
 * @param source the suggested import source.
 * @param onDismiss the dismiss handler.
 * @param firstRun whether the import is shown as the full first-run screen.
 * @param onDone the completed-import handler.
 */
@Composable
fun ImportSheetForViewModel(
    vm: VeldarioAppViewModel,
    link: String?,
    source: ImportSource,
    onDismiss: () -> Unit,
    firstRun: Boolean = false,
    onDone: (Boolean) -> Unit = {},
) {
    val ctx = LocalContext.current
    // Recomputed whenever the view model's UI state changes.
    val existingKeys = remember(vm.uiState) { vm.importedLinkKeys() }
    val currentUser = vm.uiState?.user
    // Remembered per user. With no user, every link is refused.
    val canImport = remember(currentUser) {
        { value: String -> currentUser != null && canImportServiceForAccount(currentUser, value) }
    }
    // Opening the bot emits OpenUri only when the brand provides a bot app URI, passing the web
    // URI along with it.
    ImportSheetHost(
        initialLink = link,
        existingKeys = existingKeys,
        canImport = canImport,
        blockedReason = vm.accountBlockReason,
        onPreview = { vm.previewImport(it) },
        onImport = { link, nickname -> vm.importFromSheet(link, nickname) },
        onDismiss = onDismiss,
        readClipboard = { ClipboardLinks.readText(ctx) },
        initialSource = source,
        firstRun = firstRun,
        onOpenBot = {
            AppBrand.current.botAppUri()?.let { vm.emit(AppEvent.OpenUri(it, AppBrand.current.botWebUri())) }
        },
        onDone = onDone,
    )
}
