/*
 * Connects the onboarding and update screens to the view model. Each composable reads
 * VeldarioAppViewModel fields, packs them into a screen state object, and wires the screen's
 * callbacks to view-model calls, ShellNavigator moves or emitted AppEvents. Slots with nothing to
 * show either return early or close the overlay from an effect. The import sheet sets the shared
 * vm.onboardingIntents.fullScreenAdd flag for as long as a first-run sheet is shown. UpdateGate
 * and UpdateSheetSlot build their sheet through the same updateSheetState mapping and installer
 * fallback.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalWindowInfo
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.update.AppLatestVersion
import com.veldario.vpn.core.update.ReleaseNotes
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.platform.BackHandler
import com.veldario.vpn.platform.LocalContext
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.model.LocationSummary
import com.veldario.vpn.ui.screens.canStartVpn
import com.veldario.vpn.ui.screens.isAllowedUpdateApkUrl
import com.veldario.vpn.ui.screens.vpnDisclosureRequired
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.AppEvent
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.RenewHandoff
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.cancelSignInAndPairing
import com.veldario.vpn.ui.shell.requestEmailMagicLink
import com.veldario.vpn.ui.shell.updateUi
import com.veldario.vpn.ui.store.GiftUi
import java.time.Instant

/**
 * Opened by onFreeTest for brands with veldarioAccount, but only when no gift offer is present.
 */
const val FREE_TEST_URL = "https://app.vendor.example/buy?test=1"

// The brand's home page; fallback target when no installer link can be opened.
val WEBSITE_URL: String? = AppBrand.current.homeUrl

/**
 * The root's slots for onboarding: thin translators from the view-model state
 * to the screens. Every action is handed to the view model.
 */
@Composable
fun SplashGate(vm: VeldarioAppViewModel) = SplashScreen()

@Composable
fun LanguageGate(vm: VeldarioAppViewModel) {
    // Remembered per view model so LanguageScreen gets the same callback instance across
    // recompositions; the picked language is stored by its tag.
    val onPick = remember(vm) { { language: AppLanguage -> vm.setLanguage(language.tag) } }
    LanguageScreen(
        state = LanguageUiState(null),
        actions = LanguageActions(onPick),
    )
}

@Composable
fun WelcomeGate(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    val context = LocalContext.current
    // Offer an accepted link from the clipboard whenever the window gains focus.
    var clipboardLink by remember { mutableStateOf<String?>(null) }
    // Reading the focus flag here restarts the effect below on every focus change. The clipboard
    // is only peeked when focus is gained, and a link found earlier is kept while the window is
    // unfocused.
    val focused = LocalWindowInfo.current.isWindowFocused
    LaunchedEffect(focused) {
        if (focused) clipboardLink = ClipboardLinks.peekAcceptedLink(context)
    }
    // Brands with an install gift look up the offer once while it is still hidden.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this check runs once each time the gate enters composition, not on
        // every recomposition.
        if (AppBrand.current.installGift && vm.store.gift == GiftUi.Hidden) vm.store.refreshOffer()
    }
    // Any gift state other than Offer, Hidden included, becomes null here, which makes onFreeTest
    // skip the gift branch.
    val gift = vm.store.gift as? GiftUi.Offer
    WelcomeScreen(
        state = WelcomeUiState(clipboardLink, vm.deviceOnline, gift, vm.store.linked),
        actions = WelcomeActions(
            onAddLink = { link -> ImportHandoff.open(nav, link, ImportSource.Clipboard) },
            onTelegram = {
                RenewHandoff.telegramUri(null)?.let {
                    // Nothing is emitted when telegramUri returns null; otherwise the https form
                    // is passed as the second OpenUri argument.
                    vm.emit(AppEvent.OpenUri(it, RenewHandoff.httpsUri(null)))
                }
            },
            onFreeTest = {
                val brand = AppBrand.current
                when {
                    // Branch order matters: an available gift offer wins over both the account
                    // link and the bot route.
                    gift != null -> nav.go(AppDestination.Gift)
                    brand.veldarioAccount -> vm.emit(AppEvent.OpenUri(FREE_TEST_URL))
                    // Bot-ordered brands: open the bot, with its web page as fallback.
                    else -> brand.botAppUri()?.let {
                        // If botAppUri() gives null, the tap does nothing.
                        vm.emit(AppEvent.OpenUri(it, fallbackUri = brand.botWebUri()))
                    }
                }
            },
            onSignIn = { vm.requestSignIn() },
            onLater = { vm.dismissWelcome() },
            onGift = { vm.store.claimGift(); nav.go(AppDestination.Gift) },
        ),
    )
}

@Composable
fun SignInGate(vm: VeldarioAppViewModel) {
    val context = LocalContext.current
    // Back is intercepted only while sign-in was requested or pairing can be cancelled. A pending
    // sign-in takes priority and cancels both; otherwise only the pairing is cancelled.
    BackHandler(enabled = vm.signInRequested || vm.telegramPair.cancellable) {
        if (vm.signInRequested) vm.cancelSignInAndPairing() else vm.telegramPair.cancel()
    }
    // hasMobileSession() is read again only when dashboardError or authMessage change. A session
    // saved or cleared without touching those keys is not seen until one of them does.
    val hasSession = remember(vm.dashboardError, vm.authMessage) {
        vm.repository.hasMobileSession()
    }
    // fromWelcome needs both a pending sign-in request and an existing dashboard; loadFailed is
    // set only when there is no dashboard but an error is recorded.
    val state = SignInUiState(
        fromWelcome = vm.signInRequested && vm.dashboard != null,
        loadFailed = vm.dashboard == null && vm.dashboardError != null,
        hasStoredSession = hasSession,
        online = vm.deviceOnline,
        busy = vm.authBusy,
        message = vm.authMessage,
        pair = rememberTelegramPairUi(vm),
    )
    // Memoized on (vm, context) so the pairing actions keep their identity
    // across recompositions.
    val telegramActions = remember(vm, context) { telegramPairActions(vm, context) }
    SignInScreen(
        state = state,
        actions = SignInActions(
            onBack = { vm.cancelSignInAndPairing() },
            onRetry = { vm.reload() },
            onEmail = { email -> vm.requestEmailMagicLink(email) },
            pair = telegramActions,
        ),
    )
}

@Composable
fun UpdateGate(vm: VeldarioAppViewModel) {
    // Nothing to show without an installable mandatory release.
    val latest = vm.update.installableMandatory ?: return
    // latest is non-null past the early return, so this sheet is always built from a real release.
    UpdateGateScreen(
        state = vm.updateSheetState(latest),
        actions = UpdateSheetActions(
            onUpdate = { vm.update.start() },
            onWebsite = { vm.openInstallerInBrowser(latest) },
            onConnect = { vm.update.connectAndDownload() },
            onSkip = { vm.update.acceptSkip() },
        ),
    )
}

// Opens the release's installer link if it is allowed, otherwise the website.
private fun VeldarioAppViewModel.openInstallerInBrowser(latest: AppLatestVersion) {
    // A blank or disallowed apkUrl is dropped and the website is opened instead; if WEBSITE_URL is
    // also null, nothing is emitted. The website is always passed as the OpenUri fallback.
    val installer = latest.apkUrl?.trim()?.takeIf { isAllowedUpdateApkUrl(it) }
    (installer ?: WEBSITE_URL)?.let { emit(AppEvent.OpenUri(it, WEBSITE_URL)) }
}

@Composable
fun TutorialGate(vm: VeldarioAppViewModel) =
    TutorialScreen(actions = TutorialActions(onFinish = { vm.finishTutorial() }))

@Composable
fun ImportSheetSlot(vm: VeldarioAppViewModel, nav: ShellNavigator, link: String?) {
    val state = vm.uiState
    if (state == null) {
        // No dashboard yet: a sheet opened without a link just closes.
        if (link.isNullOrBlank()) LaunchedEffect(Unit) { nav.dismissOverlay() }
        // With a link, the slot renders nothing and leaves the overlay open until a dashboard
        // exists and the slot recomposes.
        return
    }
    // Keying on the link resets the remembered source and firstRun whenever a different link is
    // shown in the same slot.
    key(link) {
        // take is called once per link key; remembering the result stops later recompositions from
        // calling it again.
        val source = remember { ImportHandoff.take(link) }
        // Captured once, so adding the first subscription while the sheet is open does not flip
        // firstRun; the full-screen flag and onDone behaviour stay fixed for this sheet.
        val firstRun = remember { state.subscriptions.isEmpty() }
        if (firstRun) {
            // The first run's add sheet takes the full screen while it shows.
            DisposableEffect(Unit) {
                vm.onboardingIntents.fullScreenAdd = true
                // Cleared when the sheet leaves composition or the link key changes, so
                // full-screen mode cannot outlive the sheet.
                onDispose { vm.onboardingIntents.fullScreenAdd = false }
            }
        }
        ImportSheetForViewModel(
            vm = vm,
            link = link,
            source = source,
            onDismiss = nav::dismissOverlay,
            firstRun = firstRun,
            onDone = { connect ->
                if (firstRun) {
                    // Outside the first run, onDone neither dismisses nor connects, so the overlay
                    // closes only through onDismiss.
                    nav.dismissOverlay()
                    if (connect) vm.connectFirstAdded()
                }
            },
        )
    }
}

@Composable
fun VpnPrimerSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    // Renders nothing while no subscription is waiting to start.
    val subscription = vm.pendingStartSubscription ?: return
    // Rebuilt only when the pending subscription changes, while its country name is resolved for
    // the current language on every composition.
    val location = remember(subscription) { LocationSummary.from(subscription, true) }
    VpnPrimerSheet(
        state = VpnPrimerState(
            serviceName = location.countryName.resolve(vm.language),
            notificationsBlocked = vm.notificationPermissionBlocked,
        ),
        actions = VpnPrimerActions(
            onContinue = { vm.acceptDisclosure() },
            onDismiss = { vm.dismissDisclosure() },
            onOpenNotificationSettings = { vm.emit(AppEvent.OpenNotificationSettings) },
        ),
    )
}

@Composable
fun UpdateSheetSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    // Closes the overlay from an effect as soon as there is no update UI, for example after the
    // update state clears.
    if (vm.updateUi() == null) {
        LaunchedEffect(Unit) { nav.dismissOverlay() }
        return
    }
    // The optional release takes precedence over the mandatory one. With neither, the sheet shows
    // as unavailable and onWebsite does nothing.
    val latest = vm.update.optional ?: vm.update.mandatory
    val sheetState = latest?.let { vm.updateSheetState(it) }
        ?: UpdateSheetState(available = false)
    UpdateSheet(
        state = sheetState,
        actions = UpdateSheetActions(
            onUpdate = { vm.update.start() },
            onDismiss = nav::dismissOverlay,
            onWebsite = { latest?.let { vm.openInstallerInBrowser(it) } },
            onConnect = { vm.update.connectAndDownload() },
        ),
    )
}

/**
 * Notes use English when the language is En and Persian for any other. canConnect needs
 * vpnDisclosureRequired to be false and at least one subscription that canStartVpn accepts; none
 * count when uiState is null. Missed releases are reversed, and each falls back to the other
 * language's notes when its own are blank. A publishedAt that Instant.parse rejects becomes null
 * instead of throwing. Without a verdict, earlierVersions is 0 and skipDays is 7.
 */
internal fun VeldarioAppViewModel.updateSheetState(latest: AppLatestVersion): UpdateSheetState {
    val verdict = update.verdict
    val english = language == AppLanguage.En
    return UpdateSheetState(
        available = true,
        versionLabel = latest.versionName,
        notes = if (english) ReleaseNotes.english(latest.changelog) else ReleaseNotes.persian(latest.changelog),
        sizeBytes = latest.apkSize,
        downloading = update.downloading,
        progress = update.progress,
        ready = update.downloadedApk != null,
        failed = update.failed,
        tunnelUp = vpnStatus.phase == VpnConnectionPhase.Connected,
        canConnect = !vpnDisclosureRequired(vpnDisclosureAccepted) &&
            (uiState?.subscriptions.orEmpty().any(::canStartVpn)),
        connecting = update.connectingForDownload,
        currentVersion = updateCurrentName,
        versionsBehind = verdict?.versionsBehind,
        releases = verdict?.missedReleases.orEmpty().asReversed().map { release ->
            UpdateReleaseGroup(
                versionLabel = release.versionName,
                publishedAtMillis = release.publishedAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() },
                changes = ReleaseNotes.bullets(
                    if (english) release.notesEn.ifBlank { release.notesFa } else release.notesFa.ifBlank { release.notesEn },
                ),
            )
        },
        earlierVersions = verdict?.earlierVersions ?: 0,
        skipAllowed = update.skipOffered,
        skipDays = verdict?.forceSkipDays ?: 7,
    )
}

/** Shows [copy] in the snackbar, resolved for the current language. */
fun VeldarioAppViewModel.say(copy: Copy) {
    // Resolved before launching, so the text uses the language at call time even if it changes
    // before the snackbar shows.
    val text = copy.resolve(language)
    // showSnackbar suspends until the snackbar is dismissed, so several say calls queue up instead
    // of replacing each other.
    launch { snackbarHostState.showSnackbar(text) }
}
