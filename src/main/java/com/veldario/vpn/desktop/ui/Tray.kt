package com.veldario.vpn.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.window.ApplicationScope
import com.veldario.vpn.brand.brandEn
import com.veldario.vpn.brand.brandFa
import com.veldario.vpn.platform.DesktopNotifier
import com.veldario.vpn.ui.connect.connectSmartChoice
import com.veldario.vpn.ui.connection.ConnectTapAction
import com.veldario.vpn.ui.connection.ConnectionCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.settings.SiteRulesCopy
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.SiteRulesSettings
import com.veldario.vpn.ui.shell.connectionStatus
import com.veldario.vpn.ui.shell.exitIpUi
import com.veldario.vpn.ui.shell.selectedLocation
import com.veldario.vpn.ui.shell.siteRulesRemotelyOff
import com.veldario.vpn.ui.shell.siteRulesSettings
import com.veldario.vpn.ui.shell.updateLocked

/**
 * A tray click within this many ms of a toast runs that toast's action instead of opening the app.
 */
private const val TOAST_CLICK_WINDOW_MS = 12_000L

/**
 * Tray icon, tooltip and right-click menu reflecting the connection status. Toasts from
 * [DesktopNotifier] are shown through the tray; a click shortly after one runs that toast's
 * action, otherwise it opens the app.
 */
@Composable
fun ApplicationScope.VeldarioTray(
    vm: VeldarioAppViewModel,
    quitting: Boolean = false,
    onOpen: () -> Unit,
    onQuit: () -> Unit,
) {
    val status = vm.connectionStatus()
    val lang = vm.language
    val colors = HxColors.current

    // The most recent OS toast and when it was shown, so a click can be routed to its action
    // while it is still recent.
    val lastToast = remember { arrayOfNulls<Pair<Long, DesktopNotifier.Toast>>(1) }
    // The host is remembered once, so its click handler reads onOpen through this state to always
    // call the latest lambda rather than the one from the first composition.
    val currentOnOpen by rememberUpdatedState(onOpen)
    // Route a click to the recent toast's action; fall back to opening the app.
    val host = remember {
        TrayHost {
            val recent = lastToast[0]
                ?.takeIf { System.currentTimeMillis() - it.first < TOAST_CLICK_WINDOW_MS }
            // Clearing the slot means a toast's action runs at most once. A toast at time t routes
            // a click at t + 11_999 to its action, while a click at t + 12_000 or any later click
            // opens the app.
            lastToast[0] = null
            (recent?.second?.onClick ?: currentOnOpen).invoke()
        }
    }
    // Install the tray icon and route the notifier's toasts through it; remove both on dispose.
    DisposableEffect(host) {
        host.install()
        // The time is recorded before the toast is shown, so a click that arrives as soon as it
        // appears is already matched to it.
        DesktopNotifier.sink = DesktopNotifier.Sink { toast ->
            lastToast[0] = System.currentTimeMillis() to toast
            host.notify(toast.title, toast.body)
        }
        onDispose {
            // The sink is cleared before the icon is removed, so no toast is routed to a host that
            // no longer exists.
            DesktopNotifier.sink = null
            host.remove()
        }
    }

    // Render the tray image from the wing mark for the current status tone.
    val wing = rememberVectorPainter(HxIcons.wingMark)
    // The image is rendered again only when the tone or the wing painter changes, not on every
    // recomposition.
    val icon = remember(status.tone, wing) {
        TrayHost.render(TrayIconPainter(wing, colors, status.tone))
    }
    // Tooltip: brand, status, selected location, exit IP and site rules.
    val title = ConnectionCopy.of(status).title.resolve(lang)
    val brand = if (lang == AppLanguage.Fa) brandFa else brandEn
    val location = vm.selectedLocation()?.countryName?.resolve(lang)
    // Keeping the same flow instance across recompositions stops collectAsState from restarting
    // its collection.
    val siteRulesFlow = remember(vm) { vm.siteRulesSettings }
    // Until the first value arrives, the tooltip and menu treat site rules as off.
    val siteRules by siteRulesFlow.collectAsState(SiteRulesSettings.OFF)
    // Short site-rules summary, if there is one to show.
    val rules = SiteRulesCopy.activeSummary(
        siteRules,
        vm.siteRulesRemotelyOff,
    )?.resolve(lang)
    val mode = siteRules.effectiveMode(vm.siteRulesRemotelyOff)
    val exitIp = vm.exitIpUi(status, mode)?.trayText(lang)
    val tip = TrayText.tooltip(brand, title, location, exitIp, rules)
    // Push the icon and tooltip to the host after every composition.
    SideEffect { host.show(icon, tip) }

    // Right-click menu: a disabled status line, then the session actions unless quitting.
    // While an update is locked only cancel or disconnect is offered.
    val entries = buildList {
        // The status line is disabled and its action does nothing.
        add(TrayMenuEntry.Item(TrayText.statusLine(title, location, exitIp), false) {})
        // While quitting only the status line is shown.
        if (!quitting) {
            add(TrayMenuEntry.Separator)
            // While an update is locked, neither the connect, smart-choice nor extra separator
            // entries are offered, but Open and Quit still follow.
            if (vm.updateLocked) {
                when {
                    status.state.isBusy ->
                        add(TrayMenuEntry.Item(DesktopCopy.trayCancel.resolve(lang)) { vm.disconnect() })
                    status.state.isLive ->
                        add(TrayMenuEntry.Item(DesktopCopy.trayDisconnect.resolve(lang)) { vm.disconnect() })
                }
            } else {
                when {
                    status.state.isBusy ->
                        add(TrayMenuEntry.Item(DesktopCopy.trayCancel.resolve(lang)) { vm.disconnect() })
                    status.state.isLive ->
                        add(TrayMenuEntry.Item(DesktopCopy.trayDisconnect.resolve(lang)) { vm.disconnect() })
                    status.tapAction == ConnectTapAction.Connect || status.tapAction == ConnectTapAction.Retry -> {
                        add(TrayMenuEntry.Item(DesktopCopy.trayConnect.resolve(lang)) {
                            connectFromTray(vm, currentOnOpen)
                        })
                    }
                    else -> {
                        add(TrayMenuEntry.Item(DesktopCopy.trayOpen.resolve(lang)) { currentOnOpen() })
                    }
                }
                // Smart choice is hidden while a connection attempt is in progress.
                if (!status.state.isBusy) {
                    add(TrayMenuEntry.Item(DesktopCopy.traySmart.resolve(lang)) { vm.connectSmartChoice() })
                }
                add(TrayMenuEntry.Separator)
            }
            add(TrayMenuEntry.Item(DesktopCopy.trayOpen.resolve(lang)) { currentOnOpen() })
            add(
                TrayMenuEntry.Item(
                    (if (status.state.isLive) DesktopCopy.trayQuitConnected else DesktopCopy.trayQuit).resolve(lang)
                ) { onQuit() }
            )
        }
    }
    SideEffect { host.menu(entries) }
}

// Connects the selected location; if that is not possible, opens Locations in the app instead.
private fun connectFromTray(
    vm: VeldarioAppViewModel,
    onOpen: () -> Unit,
) {
    // A false result sends the user to Locations to pick a location in the app.
    if (!vm.connectSelected()) {
        vm.navigate(AppDestination.Locations)
        onOpen()
    }
}

/**
 * The window icon always uses the idle tone, whatever the connection status.
 */
@Composable
fun brandWindowIcon(): Painter {
    val wing = rememberVectorPainter(HxIcons.wingMark)
    return remember(wing) {
        TrayIconPainter(
            wing,
            HxColors.current,
            HxTone.Idle,
        )
    }
}
