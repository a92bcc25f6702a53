package com.veldario.vpn.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.veldario.vpn.core.data.VpnPlanStoreProvider
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.platform.Context
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.LegacyWallet
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.renewInWallet
import com.veldario.vpn.ui.shell.signOut
import com.veldario.vpn.ui.shell.subscription
import java.util.Locale

// Helpers behind the account slots: sign-out confirmation, subscription removal and renewal handoff,
// notification detail actions, and the wallet and commission label helpers.
//
// Declared elsewhere in this package:
// fun VeldarioAppViewModel.handOffToTelegram(subscriptionId: String?)
// fun VeldarioAppViewModel.handOffToWebsite(subscriptionId: String?)
// fun VeldarioAppViewModel.checkRenewalNow(subscriptionId: String?)

private fun severityTone(severity: String): HxTone =
    when (severity.trim().lowercase(Locale.ROOT)) {
        "medium", "warn", "warning" -> HxTone.Caution
        "danger", "high", "alert", "error", "critical" -> HxTone.Alert
        "success", "ok", "positive" -> HxTone.Verified
        else -> HxTone.Idle
    }

/**
 * Thin accessors over the dialog and navigation state, so callers read and write it through named
 * functions.
 */
internal fun confirmSignOutValue(confirmSignOut: MutableState<Boolean>) = confirmSignOut.value

internal fun setConfirmSignOut(confirmSignOut: MutableState<Boolean>, value: Boolean) {
    confirmSignOut.value = value
}

internal fun qrForValue(qrFor: MutableState<String>) = qrFor.value

internal fun setQrFor(qrFor: MutableState<String>, value: String) {
    qrFor.value = value
}

internal fun confirmRemoveForValue(confirmRemoveFor: MutableState<String?>) = confirmRemoveFor.value

internal fun setConfirmRemoveFor(confirmRemoveFor: MutableState<String?>, value: String?) {
    confirmRemoveFor.value = value
}

internal fun leavingValue(leaving: MutableState<NotificationItem?>) = leaving.value

internal fun setLeaving(leaving: MutableState<NotificationItem?>, item: NotificationItem?) {
    leaving.value = item
}

internal fun openRenewHandoff(nav: ShellNavigator, id: String) {
    nav.go(AppDestination.RenewHandoff(id))
}

internal fun signOutConfirmed(vm: VeldarioAppViewModel, confirmSignOut: MutableState<Boolean>) {
    // Dismisses the sign-out dialog first, so it is not left showing once sign-out starts.
    confirmSignOut.value = false
    signOut(vm)
}

internal fun refreshSubscriptionCard(vm: VeldarioAppViewModel, id: String) {
    refreshCard(vm, id)
}

internal fun openRenewHandoffFor(nav: ShellNavigator, id: String) = openRenewHandoff(nav, id)

internal fun useSubscriptionCard(vm: VeldarioAppViewModel, id: String) {
    useSubscription(vm, id)
}

internal fun setQrForId(qrFor: MutableState<String>, id: String) {
    qrFor.value = id
}

internal fun onRemoveRequest(
    cards: List<SubscriptionCardUi>,
    vm: VeldarioAppViewModel,
    lang: AppLanguage,
    confirmRemoveFor: MutableState<String?>,
    id: String,
) {
    // An id with no matching card does nothing.
    val card = cards.firstOrNull { it.id == id } ?: return
    // Cards that need confirmation only open the dialog. All others are removed at once, with
    // undo.
    if (removalNeedsConfirmation(card)) confirmRemoveFor.value = card.id
    else removeCardWithUndo(vm, card, lang)
}

internal fun confirmRemoval(
    vm: VeldarioAppViewModel,
    confirming: SubscriptionCardUi,
    lang: AppLanguage,
    next: Subscription?,
    confirmRemoveFor: MutableState<String?>,
    context: Context,
) {
    // Closes the confirmation dialog before removing, so it does not stay open over the removed
    // card.
    confirmRemoveFor.value = null
    removeCardWithUndo(vm, confirming, lang)
    // The plan store is looked up only when this lambda runs, and any exception from the lookup
    // becomes null instead of failing the removal.
    leaveRemovedSubscription(vm, confirming, next) {
        runCatching { VpnPlanStoreProvider.get(context) }.getOrNull()
    }
}

internal fun renewTargetSelected(vm: VeldarioAppViewModel, it: String) = vm.selectRenewTarget(it)

internal fun renewViaTelegram(vm: VeldarioAppViewModel, id: String) = vm.handOffToTelegram(id)

internal fun renewViaWebsite(vm: VeldarioAppViewModel, id: String) = vm.handOffToWebsite(id)

internal fun renewCheckNow(vm: VeldarioAppViewModel, id: String) = vm.checkRenewalNow(id)

internal fun renewInWalletFor(vm: VeldarioAppViewModel, id: String) {
    // Does nothing when the id does not resolve to a subscription.
    subscription(vm, id)?.let { vm.renewInWallet(it) }
}

internal fun openNotification(nav: ShellNavigator, id: String) {
    nav.go(AppDestination.Notification(id))
}

internal fun clearAndBack(
    item: NotificationItem?,
    nav: ShellNavigator,
    vm: VeldarioAppViewModel,
    lang: AppLanguage,
    leaving: MutableState<NotificationItem?>,
) {
    // Ignores a missing item, and ignores repeat taps while an earlier clear is still recorded in
    // leaving, so one notification is never cleared or navigated back from twice.
    if (item == null || leaving.value != null) return
    // Records the item before navigating back, so a second call that arrives during navigation
    // already sees it and returns.
    leaving.value = item
    nav.back()
    clearNotificationsWithUndo(vm, listOf(item.id), lang)
}

internal fun openLinkFromDetail(vm: VeldarioAppViewModel, url: String) {
    vm.openLink(url)
}

internal fun openRenewFromDetail(nav: ShellNavigator, id: String) {
    nav.go(AppDestination.RenewHandoff(id))
}

internal fun resolveCopyLabel(language: AppLanguage, it: Copy) = it.resolve(language)

@Composable
private fun walletContent(vm: VeldarioAppViewModel) {
    LegacyWallet(
        vm = vm,
    )
}
