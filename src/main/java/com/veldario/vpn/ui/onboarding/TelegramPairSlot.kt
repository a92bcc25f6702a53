/*
 * Builds the Telegram pairing card's UI state, its button callbacks and the "not me" confirmation
 * dialog from the app view model. rememberTelegramPairUi runs a clock only while the stage is
 * Waiting and passes that time to telegramPairCardState for the countdown. It then overlays
 * connect, connecting and add-link flags taken from VPN status and subscriptions.
 * telegramPairActions wires each button to controller or view-model calls. The dialog appears only
 * while the controller holds a notMeFor value.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.platform.Clipboard
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.SystemClock
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxConfirmDialog
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.screens.canStartVpn
import com.veldario.vpn.ui.screens.vpnDisclosureRequired
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.TelegramPairController
import com.veldario.vpn.ui.shell.TelegramPairStage
import com.veldario.vpn.ui.shell.cancelSignInAndPairing
import com.veldario.vpn.ui.shell.confirmNotMe
import com.veldario.vpn.platform.Links
import kotlinx.coroutines.delay

/**
 * Refresh interval for the countdown clock; one second matches the whole-second resolution of
 * remainingSeconds.
 */
private const val COUNTDOWN_TICK_MS = 1_000L

@Composable
fun rememberTelegramPairUi(vm: VeldarioAppViewModel): TelegramPairUiState {
    val pair = vm.telegramPair
    // 1 Гц более чем достаточно для MM:SS-обратного отсчёта; тикаем только пока карточка ждёт (не впустую во все остальные стадии).
    val nowElapsedMillis = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // When the stage leaves Waiting, the key changes, the old loop is cancelled and the new one
    // never runs, so nowElapsedMillis keeps its last value.
    val ticking = pair.stage == TelegramPairStage.Waiting
    LaunchedEffect(ticking) {
        while (ticking) {
            nowElapsedMillis.longValue = SystemClock.elapsedRealtime()
            delay(COUNTDOWN_TICK_MS)
        }
    }
    // Carries the stage, code and countdown; its connect, connecting and add-link fields are
    // replaced just below.
    val base = telegramPairCardState(pair, nowElapsedMillis.longValue)
    // Connect is offered only when the VPN is not already Connected, no disclosure is pending, and
    // at least one subscription passes canStartVpn; a null uiState counts as no subscriptions.
    val canConnect = vm.vpnStatus.phase != VpnConnectionPhase.Connected &&
        !vpnDisclosureRequired(vm.vpnDisclosureAccepted) &&
        (vm.uiState?.subscriptions ?: emptyList()).any { canStartVpn(it) }
    // A queued connect request counts as connecting even while the phase has not yet become
    // Connecting.
    val connecting = vm.pendingConnect != null || vm.vpnStatus.phase == VpnConnectionPhase.Connecting
    return base.copy(
        canConnect = canConnect,
        connecting = connecting,
        canAddLink = vm.uiState != null,
    )
}

/**
 * Plain function of controller and time, so it can be called outside composition; fields stay null
 * when there is no active pairing.
 */
fun telegramPairCardState(pair: TelegramPairController, nowElapsedMillis: Long): TelegramPairUiState {
    if (pair.confirming) return TelegramPairUiState() // пока подтверждаем — пустое состояние
    val pairing = pair.pairing
    return TelegramPairUiState(
        stage = pair.stage,
        displayCode = pairing?.displayCode,
        startPayload = pairing?.startPayload,
        remainingSeconds = pairing?.remainingSeconds(nowElapsedMillis),
        networkTrouble = pair.networkTrouble,
        notice = pair.notice,
    )
}

// Колбэки читают vm при нажатии, а не захватывают состояние при композиции.
fun telegramPairActions(vm: VeldarioAppViewModel, context: Context): TelegramPairActions {
    // Read once when the actions are built, so these callbacks act on this controller instance,
    // while the vm calls are resolved at tap time.
    val pair = vm.telegramPair
    return TelegramPairActions(
        onStart = { pair.start() },
        onOpenTelegram = {
            // Нет ссылки или она не открылась — сообщаем, что Telegram нужно открыть вручную.
            val link = pair.telegramUri()
            if (link == null || !Links.open(link)) {
                // Both a missing URI and a failed open end here; when link is null, the
                // short-circuit skips Links.open.
                vm.say(TelegramPairCopy.telegramMissing)
            }
        },
        onCancel = { pair.cancel() },
        onAddLink = {
            // Отменяем вход и pairing, затем просим открыть щит импорта.
            vm.cancelSignInAndPairing()
            vm.requestImportSheet()
        },
        onConnect = { vm.connectSelected() },
        onCopyCommand = { command -> copyStartCommand(context, command) },
    )
}

/**
 * Renders nothing without a notMeFor target; otherwise confirm goes to the view model and dismiss
 * to the controller.
 */
@Composable
fun TelegramPairNotMeDialog(vm: VeldarioAppViewModel) {
    if (vm.telegramPair.notMeFor == null) return
    // Keyed on vm, so the same lambda instances survive recomposition and a new view model gets
    // new ones.
    val confirm = remember(vm) { { vm.confirmNotMe() } }
    val dismiss = remember(vm) { { vm.telegramPair.dismissNotMe() } }
    TelegramPairNotMeConfirm(onConfirm = confirm, onDismiss = dismiss)
}

/**
 * Stateless dialog; the danger style and logout icon mark confirming as the destructive choice,
 * and the test tag lets UI tests find it.
 */
@Composable
fun TelegramPairNotMeConfirm(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    HxConfirmDialog(
        title = TelegramPairCopy.notMeTitle.text(),
        message = TelegramPairCopy.notMeMessage.text(),
        confirmLabel = TelegramPairCopy.notMeConfirm.text(),
        dismissLabel = TelegramPairCopy.cancel.text(),
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        icon = HxIcons.logout,
        confirmStyle = HxButtonStyle.Danger,
        testTag = "dialog_telegram_not_me",
    )
}

/**
 * Puts the start command on the clipboard through the platform's sensitive-text call.
 */
private fun copyStartCommand(context: Context, command: String) {
    Clipboard.writeSensitiveText(command)
}
