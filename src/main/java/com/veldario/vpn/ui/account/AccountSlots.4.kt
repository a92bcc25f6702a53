package com.veldario.vpn.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.renew.HandoffPhase
import com.veldario.vpn.ui.renew.RenewHandoffActions
import com.veldario.vpn.ui.renew.RenewHandoffSheet
import com.veldario.vpn.ui.renew.RenewHandoffUiState
import com.veldario.vpn.ui.renew.RenewalStage
import com.veldario.vpn.ui.renew.renewalCompanion
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.subscription
import com.veldario.vpn.ui.shell.renewInWallet
import com.veldario.vpn.ui.shell.renewWebsiteFirst
import com.veldario.vpn.ui.store.openStore
import com.veldario.vpn.ui.store.renewInStore

/**
 * Shows the renewal handoff for one subscription, or for a fallback card when the id is null or
 * matches no card.
 */
@Composable
fun RenewHandoffSheetSlot(vm: VeldarioAppViewModel, nav: ShellNavigator, subscriptionId: String?) {
    val lang = currentLanguage
    val companion = vm.renewalCompanion
    val cards = subscriptionCards(vm)
    // The card this sheet acts on — the card for the subscription id,
    // falling back to an in-use card, then to the first card.
    val card = vm.cardFor(cards, subscriptionId)
        ?: cards.firstOrNull { it.inUse } ?: cards.firstOrNull()
    // The phase is the companion's stage when it speaks for this
    // subscription; otherwise the base Ready handoff.
    val speaks = companion.speaksFor(card?.id ?: subscriptionId) ||
        (subscriptionId != null && companion.speaksFor(subscriptionId))
    // Any other companion stage maps to Ready, which also lets the in-store shortcut below apply.
    val phase = when {
        !speaks -> HandoffPhase.Ready
        companion.stage == RenewalStage.Checking -> HandoffPhase.Checking
        companion.stage == RenewalStage.NotYet -> HandoffPhase.NotYet
        companion.stage == RenewalStage.Renewed -> HandoffPhase.Renewed
        else -> HandoffPhase.Ready
    }
    // The subscription id every action below works on.
    val target = card?.id ?: subscriptionId
    // In-store renewal skips the sheet: dismiss the overlay and open the store.
    if (phase == HandoffPhase.Ready && vm.renewInStore) {
        // Keyed on target, so dismissing and opening the store run once per target rather than on
        // every recomposition.
        LaunchedEffect(target) { nav.dismissOverlay(); vm.openStore(target, card?.name) }
        // Returning here means the sheet is never shown on the in-store path.
        return
    }
    // The waiting flag is only set in the Ready phase, so any companion stage hides it.
    val state = RenewHandoffUiState(
        summary = card?.let { namedService(it, lang) },
        phase = phase,
        // The receipt from the companion's last renewal result.
        addedDays = companion.result?.addedDays,
        addedDataBytes = companion.result?.addedDataBytes,
        walletReceiptEnabled = vm.walletReceiptEnabled,
        renewalWaiting = phase == HandoffPhase.Ready && card?.renewalWaiting == true,
        websiteFirst = vm.renewWebsiteFirst(),
    )
    // Every action uses target, which is null when there is no card and no id. The wallet renewal
    // does nothing if no subscription matches.
    val actions = RenewHandoffActions(
        onPrimaryTelegram = { vm.handOffToTelegram(target) },
        onSecondaryWebsite = { vm.handOffToWebsite(target) },
        onRenewInWallet = {
            vm.subscription(target)?.let { vm.renewInWallet(it) }
        },
        onCheckAgain = { companion.checkAgain(vm) },
        onCheckNow = { vm.checkRenewalNow(target) },
        onAcknowledgeReceipt = { companion.acknowledge() },
        onDismiss = {
            companion.onSheetDismissed()
            nav.dismissOverlay()
        },
    )
    RenewHandoffSheet(state, actions)
}
