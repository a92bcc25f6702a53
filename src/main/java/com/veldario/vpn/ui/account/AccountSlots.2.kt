package com.veldario.vpn.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.veldario.vpn.desktop.ui.DesktopCopy
import com.veldario.vpn.platform.FilePicker
import com.veldario.vpn.platform.localContext
import com.veldario.vpn.ui.components.QrPicture
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxConfirmDialog
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.model.LocationSummary
import com.veldario.vpn.ui.onboarding.say
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator

/* ───── Subscriptions ───── */

@Composable
fun SubscriptionsSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    val context = localContext.current
    val lang = currentLanguage
    // Survives rotation so the export sheet isn't lost on a config change.
    val qrFor = rememberSaveable { mutableStateOf<String?>(null) }
    // Saveable like qrFor, so a pending removal confirmation also survives a configuration change.
    val confirmRemoveFor = rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on context, so PendingRemovals.init runs once per context instead of on every
    // recomposition.
    remember(context) { PendingRemovals.init(context) }

    // Rebuilt on every recomposition; the QR lookup and the removal lookup both match ids against
    // this list.
    val cards = subscriptionCards(vm)
    // Resolve the QR payload only if the card still exists, so the sheet
    // can never open onto an empty QR.
    val qrId = qrFor.value
    val qrLink = qrId?.let { exportLink(vm, it) }
    val qrCard = qrId?.let { id -> cards.firstOrNull { it.id == id } }
    // If the QR target can no longer resolve (id gone or no export link),
    // drop the stale id so nothing reads back as an open-but-empty sheet.
    if (qrId != null && (qrLink == null || qrCard == null)) {
        // Guarded by the resolution condition above.
        LaunchedEffect(qrId) { qrFor.value = null }
    }

    val offline = !vm.deviceOnline
    val state = SubscriptionsUiState(
        cards = cards,
        busy = vm.uiState == null && vm.dashboardError == null,
        dashboardError = vm.uiState == null && vm.dashboardError != null,
        offlineFromCache = offline,
        glanceLoading = getAccountArea(vm).refreshingAll,
        qr = if (qrLink != null && qrCard != null)
            SubscriptionQrUi(qrCard.name.resolve(lang), qrLink) else null,
    )
    val actions = SubscriptionsActions(
        onBack = nav::back,
        onAdd = { nav.go(AppDestination.Import()) },
        onRefresh = { refreshAllCards(vm) },
        onUseLocation = { id -> activateAndOpenLocations(vm, id) },
        onLocations = { id -> nav.go(AppDestination.SelectedSubscriptionLocations(id)) },
        onRename = { id -> rename(vm, id) },
        onExport = { id -> qrFor.value = id },
        onRemove = { id -> requestRemoval(vm, cards, id, lang, confirmRemoveFor) },
        onRetry = { vm.reload() },
        onCopyLink = {
            qrLink?.let { copySensitive(context, AppCopy.appName.resolve(AppLanguage.En), it) }
        },
        onSaveQr = {
            val link = qrLink; val card = qrCard
            if (link != null && card != null) {
                val cardName = card.name.resolve(lang)
                // Native save dialog; a null result means the user cancelled.
                val target = FilePicker.savePng(
                    DesktopCopy.saveQrTitle.resolve(lang), cardName,
                )
                if (target != null) {
                    val saved = QrPicture.save(cardName, link, target)
                    // Reached only after a target was chosen, so exactly one outcome message
                    // follows each confirmed save.
                    say(vm, if (saved) DesktopCopy.qrSaved else DesktopCopy.qrSaveFailed)
                }
            }
        },
        onShareLink = {
            qrLink?.let {
                // The "copied" message shows only when copySensitive reports success.
                if (copySensitive(context, AccountCopy.shareLink.resolve(lang), it)) {
                    say(vm, DesktopCopy.linkCopied)
                }
            }
        },
        onCloseQr = { qrFor.value = null },
    )
    SubscriptionsScreen(state, actions)

    // Dialogs stay outside the pure screen. The removal confirmation resolves
    // the marked card; if that card vanished, no dialog shows.
    val activeCard = confirmRemoveFor.value?.let { id -> cards.firstOrNull { it.id == id } }
    if (activeCard != null) {
        // Null when no other card can take over; otherwise its id is what onConfirm activates.
        val hasAlternative = inUseRemovalPlan(vm, activeCard)
        // Only the dialog text reads tunnelOn; onConfirm branches on hasAlternative alone, so with
        // no alternative it calls disconnect even when idle.
        val tunnelOn = vm.tunnelActiveForSwitch
        HxConfirmDialog(
            title = text(AccountCopy.removeInUseTitle.with("name" to activeCard.name)),
            message = text(
                when {
                    // Order matters: switching needs both a live tunnel and an alternative, and a
                    // live tunnel without one falls back to disconnect.
                    tunnelOn && hasAlternative != null -> AccountCopy.removeInUseSwitch
                        .with("country" to LocationSummary.from(hasAlternative, true).countryName)
                    tunnelOn -> AccountCopy.removeInUseDisconnect
                    else -> AccountCopy.removeInUseIdle
                }
            ),
            confirm = text(AccountCopy.remove),
            dismiss = text(AppCopy.cancel),
            icon = HxIcons.delete,
            style = HxButtonStyle.Danger,
            testTag = "dialog_remove_in_use",
            onConfirm = {
                if (hasAlternative != null) activateAndOpenLocations(vm, hasAlternative.id)
                else vm.disconnect()
                // Move off the card before it is removed.
                scheduleDelayedRemoval(activeCard, lang, vm, context)
                confirmRemoveFor.value = null
            },
            onDismiss = { confirmRemoveFor.value = null },
        )
    }
}
