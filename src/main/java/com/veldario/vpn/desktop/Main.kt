/*
 * Desktop entry point: it keeps one running process per data directory by handing a new launch to
 * an instance that is already running, then starts the desktop runtime and builds a Compose window
 * around one shared view model. Links from command-line arguments, forwarded launches and internal
 * Links calls all go through handleDeepLink, which dispatches to the view model and may start a
 * delayed connect through connectFromLink. Key presses pass through handleShortcut before the
 * window handles them, and an update lock narrows both shortcuts and file drops. performEvent
 * turns view-model events into desktop actions such as VPN connect, opening links, clipboard
 * copies, launching an installer and opening system settings pages. Quitting is guarded by a flag
 * so it runs at most once.
 */
package com.veldario.vpn.desktop

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.lifecycle.viewModelScope

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.data.MobileSessionLink
import com.veldario.vpn.core.data.RenderFallback
import com.veldario.vpn.core.network.ConnectDeepLink
import com.veldario.vpn.core.network.ServiceImportDeepLink
import com.veldario.vpn.core.network.serviceImportReferenceForSubmit
import com.veldario.vpn.core.network.SubscriptionRenewDeepLink
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.desktop.ui.DesktopCopy
import com.veldario.vpn.desktop.ui.DesktopRoot
import com.veldario.vpn.desktop.ui.VeldarioTray
import com.veldario.vpn.desktop.ui.WindowChrome
import com.veldario.vpn.desktop.ui.brandWindowIcon
import com.veldario.vpn.desktop.vpn.VpnGateway
import com.veldario.vpn.platform.AppContext
import com.veldario.vpn.platform.BackDispatcher
import com.veldario.vpn.platform.Clipboard
import com.veldario.vpn.platform.DesktopInput
import com.veldario.vpn.platform.DesktopNotifier
import com.veldario.vpn.platform.FilePicker
import com.veldario.vpn.platform.Links
import com.veldario.vpn.platform.LocalBackDispatcher
import com.veldario.vpn.platform.LocalContext
import com.veldario.vpn.platform.Log
import com.veldario.vpn.ui.components.ServiceImportQrDecoder
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.screens.copyConfig
import com.veldario.vpn.ui.screens.languageAwareText
import com.veldario.vpn.ui.screens.openConfigInExternalClient
import com.veldario.vpn.ui.screens.shareConfig
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.AppEvent
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.SystemAction
import com.veldario.vpn.ui.shell.connectionStatus
import com.veldario.vpn.ui.shell.onAppOpened
import com.veldario.vpn.ui.shell.perform
import com.veldario.vpn.ui.shell.refreshAllSubscriptions
import com.veldario.vpn.ui.shell.updateLocked
import com.veldario.vpn.ui.theme.VeldarioTheme

import java.awt.datatransfer.DataFlavor
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File

import javax.swing.Timer

import kotlin.system.exitProcess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Ctrl shortcuts that handleShortcut still consumes while the build is update-locked, so they do
 * nothing instead of reaching the window; Ctrl with any other key is passed on.
 */
private val LOCKED_CTRL_KEYS = setOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.K, Key.V)

/**
 * Shared focus requester that searchFocusSoon asks for focus on after Ctrl+K has opened the
 * locations section.
 */
val searchFocusRequester = FocusRequester()

private fun searchFocusSoon() {
    // The 250 ms delay gives the newly opened section time to compose before focus is requested;
    // runCatching swallows the failure if the requester is not attached to any field yet.
    val timer = Timer(250) { runCatching { searchFocusRequester.requestFocus() } }
    // Without this the Swing timer would keep firing every 250 ms.
    timer.isRepeats = false
    timer.start()
}

@OptIn(ExperimentalComposeUiApi::class)
fun main(args: Array<String>) {
    val extraArgs = args.toList()
    val dataDir = AppContext.defaultDataDir()

    // A null result means another instance holds the data directory and has received these
    // arguments, so this process only logs and exits with status 0.
    val instance = SingleInstance.acquireOrForward(dataDir, extraArgs)
    if (instance == null) {
        val dir = File(dataDir, "logs").apply { mkdirs() }
        // The log file is set before logging so the hand-over message lands in logs/app.log under
        // the data directory, which mkdirs has just created.
        Log.logFile = File(dir, "app.log")
        Log.i("VeldarioMain", "another instance is running; handed the launch over")
        exitProcess(0)
    }

    val runtime = DesktopRuntime.start()
    RenderFallback.applyAtStart(dataDir)
    WindowChrome.setAppUserModelId(WindowChrome.APP_USER_MODEL_ID)

    // With --background the window starts hidden and unfocused; forwarded launches check the same
    // flag.
    val startedInBackground = extraArgs.contains("--background")

    application {
        val vm = remember { runtime.createViewModel() }
        val nav = remember(vm) { ShellNavigator(vm) }
        val backDispatcher = remember { BackDispatcher() }
        // Kept as a State object as well as a delegate so syncWindowForeground can be given the
        // state itself rather than a snapshot of its value.
        val windowVisibleState = remember { mutableStateOf(!startedInBackground) }
        var windowVisible by windowVisibleState
        var windowFocused by remember { mutableStateOf(!startedInBackground) }
        var quitting by remember { mutableStateOf(false) }
        val prefs = runtime.desktopPreferences
        val closeToTray by prefs.closeToTray.collectAsState()

        fun showWindow() {
            // Once quitting has started, tray, notification and link actions can no longer bring
            // the window back.
            if (quitting) return
            windowVisible = true
        }

        fun quit() {
            if (quitting) return
            // Setting the flag first makes repeated quit calls no-ops; exitApplication is posted
            // to the Swing event thread rather than called directly.
            quitting = true
            windowVisible = false
            QuitSequence.run(runtime::shutdown, instance::release, { javax.swing.SwingUtilities.invokeLater { exitApplication() } })
        }

        // Remembered per view model so every link source shares one handler.
        val onDeepLink: (String) -> Boolean = remember(vm) {
            { link -> handleDeepLink(vm, link) }
        }
        // Runs once: handlers are registered before startup links are processed and before
        // forwarded launches are served, so links from either source find them in place.
        LaunchedEffect(Unit) {
            Links.ownScheme = AppBrand.current.scheme
            // Only a link that some handler recognised brings the window forward; an unrecognised
            // one returns false and leaves the window as it is.
            Links.internalHandler = { link ->
                val handled = onDeepLink(link)
                if (handled) showWindow()
                handled
            }
            DesktopNotifier.openApp = { showWindow() }
            DesktopNotifier.openUri = { link -> Links.open(link) }
            // Only arguments containing "://" are treated as links, and startup links do not call
            // showWindow, unlike the internal handler.
            extraArgs.filter { it.contains("://") }.forEach { onDeepLink(it) }
            instance.serve { args ->
                javax.swing.SwingUtilities.invokeLater {
                    Log.i("VeldarioMain", "forwarded launch: ${args.count { it.contains("://") }} link(s)")
                    args.filter { it.contains("://") }.forEach { onDeepLink(it) }
                    if ("--background" !in args) showWindow()
                }
            }
            val locked = vm.updateLocked
            runtime.startBackground(vm)
            // A locked build that was started hidden with connect-on-start brings its window up.
            if (locked && startedInBackground && prefs.connectOnStart.value) {
                showWindow()
            }
        }

        // Runs on first composition when the window starts visible and again each time it is
        // shown.
        androidx.compose.runtime.LaunchedEffect(windowVisible) {
            if (windowVisible) vm.onAppOpened()
        }

        androidx.compose.runtime.LaunchedEffect(windowVisible) {
            // The effect restarts on every visibility change, so a hide cancels the running loop
            // and a show starts a new one.
            if (!windowVisible) return@LaunchedEffect
            V22Loop.run(AppContext.context)
        }

        LaunchedEffect(vm) {
            // Collection lasts as long as the view model; each event goes to AppEventCollector.
            vm.events.collect(AppEventCollector(vm))
        }

        VeldarioTray(vm, quitting, ::showWindow, ::quit)

        val fit = remember {
            // The saved size, or 1240 by 800 when none is saved, is fitted to the current work
            // area once, and the result is also used later to clamp the window.
            val (w, h) = prefs.windowSize ?: (1240 to 800)
            WindowFit.fit(w, h, WindowFit.workArea())
        }
        val windowState = rememberWindowState(
            position = prefs.windowPosition?.let { (x, y) -> WindowPosition(x.dp, y.dp) } ?: WindowPosition(Alignment.Center),
            size = DpSize(fit.width.dp, fit.height.dp),
        )

        Window(
            onCloseRequest = {
                if (closeToTray) {
                    windowVisible = false
                    if (!prefs.trayTipShown) {
                        prefs.trayTipShown = true
                        DesktopNotifier.post(
                            DesktopNotifier.Toast(
                                "tray-tip",
                                DesktopNotifier.Kind.Service,
                                DesktopCopy.keepsRunningTitle.resolve(vm.language),
                                DesktopCopy.keepsRunningBody.resolve(vm.language),
                                ::showWindow,
                            ),
                        )
                    }
                } else {
                    quit()
                }
            },
            state = windowState,
            visible = windowVisible,
            title = DesktopCopy.windowTitle.resolve(vm.language),
            icon = brandWindowIcon(),
            onPreviewKeyEvent = { event -> handleShortcut(event, vm, nav, backDispatcher) },
        ) {
            // Once per window, the fitted size is handed to WindowFit to bring the window back
            // onto a display if needed.
            LaunchedEffect(Unit) { WindowFit.clampIntoDisplayIfOff(window, fit) }
            DisposableEffect(window) {
                // One adapter serves as both focus and window listener; windowFocused together
                // with windowVisible tells DesktopRoot whether the window is active.
                val focus = object : WindowAdapter() {
                    override fun windowGainedFocus(e: WindowEvent?) {
                        windowFocused = true
                    }

                    override fun windowLostFocus(e: WindowEvent?) {
                        windowFocused = false
                    }
                }
                window.addWindowFocusListener(focus)
                window.addWindowListener(focus)
                onDispose {
                    window.removeWindowFocusListener(focus)
                    window.removeWindowListener(focus)
                    // Size is saved only when the window is not maximised, so a later start does
                    // not restore a full-screen size as the normal one.
                    if (window.extendedState and java.awt.Frame.MAXIMIZED_BOTH == 0) {
                        prefs.windowSize = window.width to window.height
                    }
                    (windowState.position as? WindowPosition.Absolute)?.let { prefs.windowPosition = it.x.value to it.y.value }
                    Unit
                }
            }
            LaunchedEffect(windowVisible) { syncWindowForeground(this@Window, windowVisibleState) }
            VeldarioTheme(true) {
                CompositionLocalProvider(
                    LocalContext provides runtime.context,
                    LocalBackDispatcher provides backDispatcher,
                ) {
                    val dropTarget = remember(vm) {
                        object : DragAndDropTarget {
                            override fun onDrop(event: DragAndDropEvent): Boolean {
                                // Drops are refused while the build is update-locked.
                                if (vm.updateLocked) return false
                                val transferable = event.awtTransferable
                                val ref = when {
                                    transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor) -> {
                                        // A failed read of the file list yields an empty list
                                        // instead of throwing out of the drop.
                                        @Suppress("UNCHECKED_CAST") val files = runCatching { transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File> }.getOrDefault(emptyList())
                                        // The first image is decoded as a QR code; if there is
                                        // none or decoding gives null, the first .txt file under
                                        // 64,000 bytes is read and parsed. Example: dropping
                                        // scan.png with no readable code plus link.txt falls
                                        // through to link.txt.
                                        files.firstOrNull { FilePicker.isImage(it) }?.let { ServiceImportQrDecoder.decode(it) }
                                            ?: files.firstOrNull { it.extension.equals("txt", ignoreCase = true) && it.length() < 64_000 }?.let { runCatching { it.readText() }.getOrNull()?.let(::serviceImportReferenceForSubmit) }
                                    }

                                    transferable.isDataFlavorSupported(DataFlavor.stringFlavor) -> runCatching { transferable.getTransferData(DataFlavor.stringFlavor) as String }.getOrNull()?.let(::serviceImportReferenceForSubmit)
                                    else -> null
                                } ?: run {
                                    vm.launch { showDropSnackbar(vm) }
                                    return false
                                }
                                vm.requestImportSheet(ref)
                                return true
                            }
                        }
                    }
                    // Every drag session is accepted here, so all filtering happens in onDrop.
                    Box(Modifier.fillMaxSize().dragAndDropTarget(shouldStartDragAndDrop = { true }, target = dropTarget)) {
                        DesktopRoot(vm, nav, windowFocused && windowVisible)
                    }
                }
            }
        }
    }
}

/**
 * Only key-down events are handled, and returning true consumes the event. While update-locked,
 * the listed Ctrl keys are swallowed, Escape runs the back dispatcher and is always consumed, and
 * F5 is swallowed without refreshing.
 */
fun handleShortcut(event: KeyEvent, vm: VeldarioAppViewModel, nav: ShellNavigator, back: BackDispatcher): Boolean {
    if (event.type != KeyEventType.KeyDown) return false
    if (vm.updateLocked) {
        return when {
            event.isCtrlPressed -> event.key in LOCKED_CTRL_KEYS
            event.key == Key.Escape -> { back.dispatch(); true }
            event.key == Key.F5 -> true
            else -> false
        }
    }
    return when {
        event.isCtrlPressed && event.key == Key.One -> { nav.openSection("connect"); true }
        event.isCtrlPressed && event.key == Key.Two -> { nav.openSection("locations"); true }
        event.isCtrlPressed && event.key == Key.Three -> { nav.openSection("account"); true }
        event.isCtrlPressed && event.key == Key.Four -> { nav.openSection("account/settings"); true }
        event.isCtrlPressed && event.key == Key.Five -> { nav.openSection("account/help"); true }
        // Ctrl+K opens locations and then moves focus to the search field after a short delay.
        event.isCtrlPressed && event.key == Key.K -> { nav.openSection("locations"); searchFocusSoon(); true }
        event.isCtrlPressed && event.key == Key.V -> {
            // With a text field focused, Ctrl+V is left to the field; otherwise clipboard text is
            // tried first, then a clipboard image decoded as a QR code.
            if (DesktopInput.textFieldFocused) {
                false
            } else {
                val ref = Clipboard.readText()?.let(::serviceImportReferenceForSubmit)
                    ?: Clipboard.readImage()?.let { ServiceImportQrDecoder.decode(it) }
                if (ref != null) { vm.requestImportSheet(ref); true } else false
            }
        }
        // Any other Ctrl combination is not consumed, which also keeps Ctrl+Space and Ctrl+F5 out
        // of the branches below.
        event.isCtrlPressed -> false
        event.key == Key.Spacebar -> {
            // Space runs the connection status tap action only on the connect route, with no
            // overlay open and no text field focused.
            if (DesktopInput.textFieldFocused || nav.currentRoute != "connect" || vm.overlay != null) {
                false
            } else {
                vm.perform(vm.connectionStatus().tapAction, nav)
                true
            }
        }

        event.key == Key.F5 -> { vm.launch { vm.refreshAllSubscriptions(true) }; true }
        event.key == Key.Escape -> when {
            // The back dispatcher gets the first chance at Escape; only when it handles nothing
            // does the navigator step back.
            back.dispatch() -> true
            nav.canGoBack -> { nav.back(); true }
            else -> false
        }

        else -> false
    }
}

/**
 * Every parser is tried, so a link matching several kinds is dispatched to each, and the result is
 * true when any matched.
 */
fun handleDeepLink(vm: VeldarioAppViewModel, link: String): Boolean {
    var handled = false
    MobileSessionLink.tokenFromUrl(link)?.let {
        vm.onInboundMobileSessionToken(it)
        handled = true
    }
    MobileSessionLink.emailVerificationTokenFromUrl(link)?.let {
        vm.onInboundEmailVerificationToken(it)
        handled = true
    }
    ServiceImportDeepLink.referenceFromUrl(link)?.let {
        vm.onInboundImportReference(it)
        handled = true
    }
    SubscriptionRenewDeepLink.subscriptionIdFrom(link)?.let {
        vm.onInboundRenewSubscriptionId(it)
        handled = true
    }
    if (ConnectDeepLink.isConnectRequest(link)) {
        // A connect link counts as handled even while locked, but then neither navigation nor
        // connecting happens.
        if (!vm.updateLocked) {
            vm.navigate(AppDestination.Connect)
            vm.viewModelScope.launch { connectFromLink(vm) }
        }
        handled = true
    }
    return handled
}

/**
 * Upper bound on how long a connect link waits for dashboard state.
 */
private const val CONNECT_LINK_WAIT_MS = 30_000L

/**
 * Phases in which a link-triggered connect is skipped, leaving the current session alone.
 */
private val CONNECT_LINK_BUSY_PHASES = setOf(
    VpnConnectionPhase.Connected,
    VpnConnectionPhase.Connecting,
    VpnConnectionPhase.Reconnecting,
    VpnConnectionPhase.Disconnecting,
)

private suspend fun connectFromLink(vm: VeldarioAppViewModel) {
    // A timeout returns without connecting; the phase and the lock are checked only after the
    // wait, since both may have changed meanwhile.
    withTimeoutOrNull(CONNECT_LINK_WAIT_MS) {
        snapshotFlow { vm.uiState }.first { hasDashboardState(it) }
    } ?: return
    val phase = VeldarioVpnStatusStore.snapshot().phase
    if (phase in CONNECT_LINK_BUSY_PHASES) return
    if (vm.updateLocked) return
    // When connectSelected reports false, the Locations screen is shown instead.
    if (!vm.connectSelected()) vm.navigate(AppDestination.Locations)
}

internal suspend fun performEvent(vm: VeldarioAppViewModel, event: com.veldario.vpn.ui.shell.AppEvent) {
    val context = AppContext.context
    when (event) {
        is com.veldario.vpn.ui.shell.AppEvent.StartVpn -> VpnGateway.connect(event.plan)
        com.veldario.vpn.ui.shell.AppEvent.StopVpn -> VpnGateway.disconnect()
        is com.veldario.vpn.ui.shell.AppEvent.OpenUri -> {
            // Opening runs on the IO dispatcher; if it fails and a fallback exists, the fallback
            // is opened and the snackbar is shown whether or not that second open succeeded.
            val opened = withContext(Dispatchers.IO) { Links.open(event.uri) }
            if (!opened && event.fallbackUri != null) {
                withContext(Dispatchers.IO) { Links.open(event.fallbackUri) }
                vm.snackbarHostState.showSnackbar(AppCopy.telegramMissing.resolve(vm.language))
            }
        }

        is com.veldario.vpn.ui.shell.AppEvent.CopyConfig -> {
            val lang = vm.languageTag
            // Each message is picked between its two texts by the current language tag.
            val message = if (copyConfig(context, event.profile)) {
                languageAwareText(lang, "لینک سرور کپی شد", "Config copied to clipboard")
            } else {
                languageAwareText(
                    lang,
                    "لینک این سرور در دسترس نیست",
                    "Raw config is not available for this service",
                )
            }
            vm.snackbarHostState.showSnackbar(message)
        }

        is com.veldario.vpn.ui.shell.AppEvent.ShareConfig -> {
            val lang = vm.languageTag
            // The success text says the link was copied, so shareConfig's success is reported to
            // the user as a clipboard copy.
            val message = if (shareConfig(context, event.profile, lang)) {
                languageAwareText(
                    lang,
                    "لینک سرور کپی شد؛ آن را در برنامه\u0654 دیگر بچسبانید",
                    "Server link copied; paste it into the other app",
                )
            } else {
                languageAwareText(
                    lang,
                    "لینک این سرور برای اشتراک\u200cگذاری در دسترس نیست",
                    "Raw config is not available to share",
                )
            }
            vm.snackbarHostState.showSnackbar(message)
        }

        is com.veldario.vpn.ui.shell.AppEvent.OpenConfigExternally -> {
            if (!openConfigInExternalClient(context, event.profile, vm.languageTag)) {
                vm.snackbarHostState.showSnackbar(
                    languageAwareText(
                        vm.languageTag,
                        "برنامه\u0654 سازگاری برای باز کردن این سرور پیدا نشد",
                        "No compatible client was found for this config",
                    ),
                )
            }
        }

        com.veldario.vpn.ui.shell.AppEvent.PickReceipt ->
            vm.billing.onReceiptPicked(
                FilePicker.pickImage(
                    DesktopCopy.pickReceiptTitle.resolve(vm.language),
                ),
            )

        is com.veldario.vpn.ui.shell.AppEvent.InstallApk -> {
            // Resume is marked before the installer starts when the VPN is connected or
            // reconnecting; if the launch fails, the mark is taken back and the update state is
            // told the install was refused.
            val resumeAfterUpdate = vm.vpnStatus.phase == VpnConnectionPhase.Connected ||
                vm.vpnStatus.phase == VpnConnectionPhase.Reconnecting
            if (resumeAfterUpdate) {
                DesktopPreferences.get(context).markResumeAfterUpdate()
            }
            val launched = withContext(Dispatchers.IO) {
                // The expected size and SHA-256 are passed along with the file to the installer
                // launch.
                Updater.launchInstaller(event.apk, event.expectedSize, event.expectedSha256)
            }
            if (!launched) {
                if (resumeAfterUpdate) {
                    DesktopPreferences.get(context).takeResumeAfterUpdate()
                }
                vm.update.installRefused()
            }
        }

        is com.veldario.vpn.ui.shell.AppEvent.OpenSystemSettings -> Links.openSystemSettings(
            when (event.action) {
                // Windows Settings URIs for the VPN and network status pages.
                SystemAction.VpnSettings -> "ms-settings:network-vpn"
                SystemAction.NetworkSettings -> "ms-settings:network-status"
            },
        )

        // Windows Settings URI for the notifications page.
        com.veldario.vpn.ui.shell.AppEvent.OpenNotificationSettings ->
            Links.openSystemSettings("ms-settings:notifications")
    }
}
