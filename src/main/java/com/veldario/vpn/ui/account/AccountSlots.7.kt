package com.veldario.vpn.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.ui.components.uiSafeDisplayText
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.renew.RenewalStage
import com.veldario.vpn.ui.renew.renewalCompanion
import com.veldario.vpn.ui.screens.resellerPaidOrdersLabel
import com.veldario.vpn.ui.screens.resellerStatusLabel
import com.veldario.vpn.ui.screens.resellerTestPackageLabel
import com.veldario.vpn.ui.screens.isOfflineImportMode
import com.veldario.vpn.ui.screens.languageAwareText
import com.veldario.vpn.ui.screens.formatMoney
import com.veldario.vpn.ui.shell.renew
import com.veldario.vpn.ui.shell.renewOnWebsite
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.PushedLegacy
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.updateUi
import com.veldario.vpn.ui.shell.unreadNotifications
import com.veldario.vpn.ui.shell.subscription
import com.veldario.vpn.ui.store.GiftUi
import com.veldario.vpn.ui.store.StoreCopy
import com.veldario.vpn.ui.store.renewInStore

@Composable
fun WalletSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    val s = AppCopy.wallet.text()
    // Keyed on nav so the same back callback is reused across recompositions until the navigator
    // changes.
    val back = remember(nav) { nav::back }
    PushedLegacy(s, back, "screen_wallet") {
        WalletScreen(vm)
    }
}

// Resolves which subscription a renewal hand-off is meant for: the one the
// caller named, else the one already being renewed, else the selected one,
// else the first subscription known, so the renewal companion always knows
// which subscription it's renewing.
private fun VeldarioAppViewModel.renewTarget(subscriptionId: String?): Subscription? =
    subscription(subscriptionId)
        ?: subscription(renewSubscriptionId)
        ?: selectedSubscription
        ?: uiState?.subscriptions?.firstOrNull()

/**
 * Shared "renew from Telegram" hand-off: starts the renewal for the target
 * subscription and arms the renewal companion to watch it (together with its
 * sibling ids).
 */
internal fun VeldarioAppViewModel.handOffToTelegram(subscriptionId: String?) {
    val target = renewTarget(subscriptionId)
    renew(target)
    // When no target resolves, the sibling list falls back to empty rather than null.
    renewalCompanion.begin(this, target, target?.let { siblingIds(it.id) }.orEmpty())
}

/**
 * Website counterpart of handOffToTelegram. renewOnWebsite takes no subscription, so the resolved
 * target only tells the companion what to watch.
 */
internal fun VeldarioAppViewModel.handOffToWebsite(subscriptionId: String?) {
    val target = renewTarget(subscriptionId)
    renewOnWebsite()
    renewalCompanion.begin(this, target, target?.let { siblingIds(it.id) }.orEmpty())
}

// Explicit tap on "Check now" — unlike handOffToTelegram/handOffToWebsite nothing is opened
// here, so this just (re)arms the watcher for the target and runs a check right away.
internal fun VeldarioAppViewModel.checkRenewalNow(subscriptionId: String?) {
    // Unlike the hand-offs, nothing is armed when no target resolves; the hand-offs still call
    // begin with a null target and no siblings.
    val target = renewTarget(subscriptionId) ?: return
    // Sibling ids are passed so that a renewal landing on a sibling subscription also counts for
    // this target.
    renewalCompanion.begin(this, target, siblingIds(target.id))
    renewalCompanion.checkAgain(this)
}

// Exact id match first, otherwise the first card whose id is a sibling of the requested one.
fun VeldarioAppViewModel.cardFor(
    cards: List<SubscriptionCardUi>,
    subscriptionId: String?,
    ): SubscriptionCardUi? =
    subscriptionId
        ?.let { id ->
            cards.firstOrNull { it.id == id } ?: siblingIds(id).let { ids -> cards.firstOrNull { it.id in ids } }
        }

fun VeldarioAppViewModel.accountUiState(): AccountUiState {
    // uiState is read once, so every field below comes from the same snapshot.
    val state = uiState
    // Comparing with true makes a missing state or user count as not being in offline import mode.
    val offlineImportMode = state?.user?.let(::isOfflineImportMode) == true
    // The cards are built once and used both for the waiting id and for the returned state.
    val subscriptions = subscriptionCards()
    val renewal = renewalCompanion
    // Only the first card flagged as waiting is reported, and only while the companion is in
    // NotYet or Watching. In any other stage the id is null even if a card is still flagged.
    val renewalWaitingId = subscriptions.firstOrNull { it.renewalWaiting }?.id
        ?.takeIf { renewal.stage == RenewalStage.NotYet || renewal.stage == RenewalStage.Watching }
    // With no state yet, dashboardError decides between the loading spinner and the load error.
    // Once state exists, both are false.
    return AccountUiState(
        displayName = if (offlineImportMode) "" else state?.user?.displayName?.let { uiSafeDisplayText(it, "") } ?: "",
        showProfileDetail = repository.hasMobileSession(),
        subscriptions = subscriptions,
        activeSubscriptionId = selectedProfile?.subscriptionId,
        walletReceiptEnabled = walletReceiptEnabled,
        renewInStore = renewInStore,
        giftTitle = (store.gift as? GiftUi.Offer)?.let {
            // Only an Offer gift yields a title; any other gift state leaves it null.
            StoreCopy.giftTitle.with("gb" to it.dataGb, "days" to it.days)
        },
        showVeldarioAccount = AppBrand.current.veldarioAccount && state?.user != null && !offlineImportMode,
        updateUi = updateUi(),
        unreadNotifications = unreadNotifications(),
        appVersion = "3.0.2",
        accountBlockReason = accountBlockReason,
        resellerSummary = state?.user?.resellerState?.let { reseller ->
            ResellerUi(
                listOf(
                    resellerStatusLabel(reseller, languageTag),
                    "${languageAwareText(languageTag, "اعتبار", "Balance")}: ${formatMoney(reseller.balance, languageTag)}",
                    "${languageAwareText(languageTag, "سقف اعتبار", "Credit limit")}: ${formatMoney(reseller.creditLimit, languageTag)}",
                    "${languageAwareText(languageTag, "سیاست کمیسیون", "Commission policy")}: ${commissionPolicyLabel(reseller.commissionPolicy, language)}",
                    "${languageAwareText(languageTag, "مشتریان", "Customers")}: ${HxFormat.number(reseller.customerCount, language)}",
                    "${languageAwareText(languageTag, "اشتراک فعال", "Active services")}: ${HxFormat.number(reseller.activeServices, language)}",
                    "${languageAwareText(languageTag, "نیاز به تمدید", "Need renewal")}: ${HxFormat.number(reseller.expiredServices, language)}",
                    "${languageAwareText(languageTag, "فروش", "Sales")}: ${formatMoney(reseller.sales, languageTag)}",
                    "${languageAwareText(languageTag, "کمیسیون", "Commission")}: ${formatMoney(reseller.commission, languageTag)}",
                    resellerPaidOrdersLabel(reseller.paidOrders, languageTag),
                    resellerTestPackageLabel(
                        testAccountCount = reseller.testAccountCount,
                        testAccountLimit = reseller.testAccountLimit,
                        testAccountRemaining = reseller.testAccountRemaining,
                        languageTag = languageTag,
                    ),
                )
            )
        },
        showBlockingLoading = state == null && dashboardError == null,
        blockingLoadError = state == null && dashboardError != null,
        isOffline = !deviceOnline,
        renewalWaitingSubscriptionId = renewalWaitingId,
    )
}
