/*
 * Wires the shell's account, subscriptions, renewal, notifications, invite and wallet destinations
 * to their screens. Each @Composable slot reads state from VeldarioAppViewModel, builds a UI-state
 * object and an actions bundle of lambdas that call the view model or ShellNavigator, and passes
 * both to a screen composable. Dialog and sheet flags live in remember or rememberSaveable state
 * inside the slots, so the screens themselves hold no state. These flags cover sign-out
 * confirmation, the QR export target, the pending removal and the leaving notification. View-model
 * extensions below derive the account, renew, invite and notification states, and resolve which
 * subscription a renewal hand-off targets before arming the renewal companion.
 */
package com.veldario.vpn.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxConfirmDialog
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.store.openStore
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.veldario.vpn.desktop.ui.DesktopCopy
import com.veldario.vpn.platform.FilePicker
import com.veldario.vpn.platform.localContext
import com.veldario.vpn.ui.components.QrPicture
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.model.LocationSummary
import com.veldario.vpn.ui.onboarding.say
import com.veldario.vpn.ui.renew.RenewActions
import com.veldario.vpn.ui.renew.RenewScreen
import com.veldario.vpn.ui.renew.HandoffPhase
import com.veldario.vpn.ui.renew.RenewHandoffActions
import com.veldario.vpn.ui.renew.RenewHandoffSheet
import com.veldario.vpn.ui.renew.RenewHandoffUiState
import com.veldario.vpn.ui.renew.RenewalStage
import com.veldario.vpn.ui.renew.renewalCompanion
import com.veldario.vpn.ui.shell.subscription
import com.veldario.vpn.ui.shell.renewInWallet
import com.veldario.vpn.ui.shell.renewWebsiteFirst
import com.veldario.vpn.ui.store.renewInStore
import com.veldario.vpn.ui.copy.getCurrentLanguage
import com.veldario.vpn.ui.shell.markNotificationsRead
import com.veldario.vpn.ui.shell.reportAppEvent
import com.veldario.vpn.platform.Clipboard
import com.veldario.vpn.platform.LocalContext
import com.veldario.vpn.ui.shell.dismissAnnouncement
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.ui.components.uiSafeDisplayText
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.screens.resellerPaidOrdersLabel
import com.veldario.vpn.ui.screens.resellerStatusLabel
import com.veldario.vpn.ui.screens.resellerTestPackageLabel
import com.veldario.vpn.ui.screens.isOfflineImportMode
import com.veldario.vpn.ui.screens.languageAwareText
import com.veldario.vpn.ui.screens.formatMoney
import com.veldario.vpn.ui.shell.renew
import com.veldario.vpn.ui.shell.renewOnWebsite
import com.veldario.vpn.ui.shell.PushedLegacy
import com.veldario.vpn.ui.shell.updateUi
import com.veldario.vpn.ui.shell.unreadNotifications
import com.veldario.vpn.ui.store.GiftUi
import com.veldario.vpn.ui.store.StoreCopy
import com.veldario.vpn.core.model.VeldarioNotification
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.ui.model.ServiceSummary
import com.veldario.vpn.ui.renew.RenewUiState
import com.veldario.vpn.ui.screens.notificationDetailLabel
import com.veldario.vpn.ui.screens.notificationTitleLabel
import com.veldario.vpn.ui.screens.safeReferralInviteLink
import java.time.Instant
import java.time.OffsetDateTime
import androidx.compose.runtime.MutableState
import com.veldario.vpn.core.data.VpnPlanStoreProvider
import com.veldario.vpn.platform.Context
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.shell.LegacyWallet
import com.veldario.vpn.ui.shell.signOut
import java.util.Locale

/**
 * The notification kind value that marks broadcast notifications; the notifications slot reports
 * an impression event for each id of this kind.
 */
const val BROADCAST_KIND = "app_broadcast"

/**
 * Lowercase policy-code words mapped to two-language labels for commissionPolicyLabel.
 * "percent"/"percentage" and "fixed"/"flat" are aliases, so either spelling translates. If any
 * word of a code is missing here, the whole code falls back to its sanitized raw text.
 */
private val COMMISSION_POLICY_WORDS = mapOf(
    "daily" to Copy("روزانه", "daily"),
    "weekly" to Copy("هفتگی", "weekly"),
    "monthly" to Copy("ماهانه", "monthly"),
    "toman" to Copy("به تومان", "in toman"),
    "rial" to Copy("به ریال", "in rial"),
    "usdt" to Copy("به تتر", "in USDT"),
    "usd" to Copy("به دلار", "in dollars"),
    "percent" to Copy("درصدی", "percentage"),
    "percentage" to Copy("درصدی", "percentage"),
    "fixed" to Copy("مبلغ ثابت", "fixed amount"),
    "flat" to Copy("مبلغ ثابت", "flat amount"),
)

/**
 * Fixed deep link that the account screen's reseller test-package action opens through
 * vm.openLink.
 */
private const val RESELLER_TEST_PACKAGE_URI = "https://t.me/example_bot?start=test_account"

/**
 * Lowercased targetType values that mark a notification as pointing at a subscription.
 * notificationItems resolves targetId against the subscription list only when the type is in this
 * set, so a null type never matches.
 */
private val SUBSCRIPTION_TARGETS = setOf("subscription", "service")

/**
 * Account tab. It rebuilds the account state on every recomposition and routes each row either to
 * a navigator destination or to a view-model call. Only sign-out is deferred, behind a dialog
 * whose open flag survives configuration changes.
 */
@Composable
fun AccountTabSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    // Sign-out goes through a confirm dialog first.
    var confirmSignOut by rememberSaveable { mutableStateOf(false) }
    // Recomputed from the view model on every recomposition, so the screen reflects the latest
    // uiState, companion stage and connectivity.
    val state = vm.accountUiState()
    AccountScreen(state, AccountActions(
        onRenew = { id -> openRenewHandoff(nav, id) },
        onAddSubscription = { nav.go(AppDestination.Import()) },
        onOpenSubscriptions = { nav.go(AppDestination.Subscriptions) },
        onOpenSettings = { nav.go(AppDestination.Settings) },
        onOpenHelp = { nav.go(AppDestination.Help) },
        onOpenAbout = { nav.go(AppDestination.About) },
        onOpenWallet = { nav.go(AppDestination.Wallet) },
        onOpenStore = { vm.openStore() },
        onOpenGift = { nav.go(AppDestination.Gift) },
        onOpenInvite = { nav.go(AppDestination.Invite) },
        onOpenNotifications = { nav.go(AppDestination.Notifications) },
        onUpdate = { nav.go(AppDestination.Update) },
        onSignOut = { confirmSignOut = true },
        onSignIn = { vm.requestSignIn() },
        onRetry = { vm.reload() },
        onResellerRenewals = { vm.openLink(com.veldario.vpn.ui.screens.resellerCustomerRenewalUri()) },
        onResellerTestPackage = { vm.openLink(RESELLER_TEST_PACKAGE_URI) },
    ))
    // Drawn after AccountScreen so it layers on top of it. Confirm and dismiss both clear the
    // flag, and only confirm calls vm.signOut.
    if (confirmSignOut) {
        HxConfirmDialog(
            title = text(AppCopy.signOutConfirmTitle),
            message = text(AppCopy.signOutConfirmMessage),
            confirmLabel = text(AppCopy.signOutConfirm),
            dismissLabel = text(AppCopy.cancel),
            icon = HxIcons.logout,
            confirmStyle = HxButtonStyle.Danger,
            testTag = "dialog_logout",
            onConfirm = {
                confirmSignOut = false
                vm.signOut()
            },
            onDismiss = { confirmSignOut = false },
        )
    }
}

/* ───── Subscriptions ───── */

@Composable
fun SubscriptionsSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    val context = localContext.current
    val lang = currentLanguage
    // Survives rotation so the export sheet isn't lost on a config change.
    val qrFor = rememberSaveable { mutableStateOf<String?>(null) }
    // Id of the card awaiting removal confirmation. onRemoveRequest sets it only for cards that
    // need confirmation, and confirm or dismiss clears it.
    val confirmRemoveFor = rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on context, so PendingRemovals.init runs on first composition and again only if a
    // different context object arrives.
    remember(context) { PendingRemovals.init(context) }

    // The card list is read once per pass, and the QR lookup, the removal dialog and
    // onRemoveRequest all search this same list.
    val cards = vm.subscriptionCards()
    // Resolve the QR payload only if the card still exists, so the sheet
    // can never open onto an empty QR.
    val qrId = qrFor.value
    // exportLink can return null for a card that cannot be exported. With no QR target open, both
    // lookups are skipped and both values stay null.
    val qrLink = qrId?.let { vm.exportLink(it) }
    val qrCard = qrId?.let { id -> cards.firstOrNull { it.id == id } }
    // If the QR target can no longer resolve (id gone or no export link),
    // drop the stale id so nothing reads back as an open-but-empty sheet.
    if (qrId != null && (qrLink == null || qrCard == null)) {
        // Guarded by the resolution condition above.
        LaunchedEffect(qrId) { qrFor.value = null }
    }

    // Example: with uiState null and dashboardError set, loading is false and loadError is true.
    // Once uiState exists, both are false whatever the error is.
    val offline = !vm.deviceOnline
    // qr is non-null only when both the export link and the card resolved, which is the same
    // condition that otherwise clears qrFor. The sheet title is the card name in the current
    // language.
    val state = SubscriptionsUiState(
        cards = cards,
        loading = vm.uiState == null && vm.dashboardError == null,
        loadError = vm.uiState == null && vm.dashboardError != null,
        offline = offline,
        refreshingAll = vm.accountArea.refreshingAll,
        qr = if (qrLink != null && qrCard != null)
            SubscriptionQrUi(qrCard.name.resolve(lang), qrLink) else null,
    )
    // These lambdas are rebuilt on every recomposition and capture this pass's cards, qrLink and
    // qrCard, so copy, save and share act on the link currently shown. Copy labels the clipboard
    // entry with the app name resolved in English, whatever lang is.
    val actions = SubscriptionsActions(
        onBack = nav::back,
        onAdd = { nav.go(AppDestination.Import()) },
        onRefreshAll = { vm.refreshAllCards() },
        onRefresh = { id -> refreshSubscriptionCard(vm, id) },
        onRenew = { id -> openRenewHandoffFor(nav, id) },
        onUse = { id -> useSubscriptionCard(vm, id) },
        onExportQr = { id -> qrFor.value = id },
        onRemove = { id -> onRemoveRequest(cards, vm, lang, confirmRemoveFor, id) },
        onRetry = { vm.reload() },
        onCopyLink = {
            qrLink?.let { copySensitive(context, AppCopy.appName.resolve(AppLanguage.En), it) }
        },
        onSaveQr = {
            if (qrLink != null && qrCard != null) {
                // The card name serves both as the suggested file name in the save dialog and as
                // the name passed to QrPicture.save.
                val cardName = qrCard.name.resolve(lang)
                // Native save dialog; a null result means the user cancelled.
                val target = FilePicker.savePng(
                    DesktopCopy.saveQrTitle.resolve(lang), cardName,
                )
                if (target != null) {
                    // The Boolean from QrPicture.save chooses between the saved and failed
                    // messages. Cancelling the picker shows neither message.
                    val saved = QrPicture.save(cardName, qrLink, target)
                    vm.say(if (saved) DesktopCopy.qrSaved else DesktopCopy.qrSaveFailed)
                }
            }
        },
        onShareLink = {
            qrLink?.let {
                // Share puts the link on the clipboard under the share label. The confirmation
                // message appears only when copySensitive returns true.
                if (copySensitive(context, AccountCopy.shareLink.resolve(lang), it)) {
                    vm.say(DesktopCopy.linkCopied)
                }
            }
        },
        onDismissQr = { qrFor.value = null },
    )
    // Rendered before the removal dialog so the dialog draws over the list.
    SubscriptionsScreen(state, actions)

    // Dialogs stay outside the pure screen. The removal confirmation resolves
    // the marked card; if that card vanished, no dialog shows.
    val activeCard = confirmRemoveFor.value?.let { id -> cards.firstOrNull { it.id == id } }
    // The marked id is looked up in this pass's cards, so if the card was removed elsewhere,
    // activeCard is null and no dialog is drawn.
    if (activeCard != null) {
        // Either the subscription to move to after removal or null. The same value picks the
        // dialog text and is passed unchanged to confirmRemoval.
        val alternative = vm.inUseRemovalPlan(activeCard)
        // Only the dialog text reads tunnelOn; onConfirm branches on alternative alone, so with
        // no alternative it calls disconnect even when idle.
        val tunnelOn = vm.tunnelActiveForSwitch
        HxConfirmDialog(
            title = text(AccountCopy.removeInUseTitle.with("name" to activeCard.name)),
            message = text(
                when {
                    // Example: with the tunnel on and an alternative present, the message names
                    // the alternative's country. With the tunnel on and no alternative, it is the
                    // disconnect text. With the tunnel off, it is the idle text whatever
                    // alternative holds.
                    tunnelOn && alternative != null -> AccountCopy.removeInUseSwitch
                        .with("country" to LocationSummary.from(alternative, true).countryName)
                    tunnelOn -> AccountCopy.removeInUseDisconnect
                    else -> AccountCopy.removeInUseIdle
                }
            ),
            confirmLabel = text(AccountCopy.remove),
            dismissLabel = text(AppCopy.cancel),
            icon = HxIcons.delete,
            confirmStyle = HxButtonStyle.Danger,
            testTag = "dialog_remove_in_use",
            onConfirm = {
                // Removes with undo, then moves off the card (switch or disconnect).
                confirmRemoval(vm, activeCard, lang, alternative, confirmRemoveFor, context)
            },
            onDismiss = { confirmRemoveFor.value = null },
        )
    }
}

// Builds the renew screen state and its remembered actions.
@Composable
fun RenewSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    // The state is built in the composition's current language, so service names follow language
    // changes.
    val state = vm.renewUiState(currentLanguage)
    // Each callback is wrapped in remember keyed on vm or nav, so RenewScreen receives the same
    // lambda instances across recompositions while those objects stay the same.
    val actions = RenewActions(onBack = remember(nav) { nav::back },
        onSelect = remember<(String) -> Unit>(vm) { { renewTargetSelected(vm, it) } },
        onRenewInTelegram = remember<(String) -> Unit>(vm) { { id -> renewViaTelegram(vm, id) } },
        onRenewOnWebsite = remember<(String) -> Unit>(vm) { { id -> renewViaWebsite(vm, id) } },
        onCheckRenewal = remember<(String) -> Unit>(vm) { { id -> renewCheckNow(vm, id) } },
        onPayInApp = remember<(String) -> Unit>(vm) { { id -> renewInWalletFor(vm, id) } },
        onAddSubscription = remember(nav) { { nav.go(AppDestination.Import()) } })
    RenewScreen(state, actions)
}

/**
 * Renewal hand-off sheet for one subscription. It picks a card, derives the phase from the renewal
 * companion, then either forwards straight to the store or shows the sheet with every action bound
 * to one resolved target. subscriptionId may be null or stale; cardFor's sibling lookup and the
 * in-use and first-card fallbacks then choose the card.
 */
@Composable
fun RenewHandoffSheetSlot(vm: VeldarioAppViewModel, nav: ShellNavigator, subscriptionId: String?) {
    val lang = currentLanguage
    val companion = vm.renewalCompanion
    // Re-read on every recomposition, so a removed card makes the fallbacks below pick another
    // card.
    val cards = vm.subscriptionCards()
    // The card this sheet acts on — the card for the subscription id,
    // falling back to an in-use card, then to the first card.
    val card = vm.cardFor(cards, subscriptionId)
        ?: cards.firstOrNull { it.inUse } ?: cards.firstOrNull()
    // The phase is the companion's stage when it speaks for this
    // subscription; otherwise the base Ready handoff.
    val speaks = companion.speaksFor(card?.id ?: subscriptionId) ||
        (subscriptionId != null && companion.speaksFor(subscriptionId))
    // Example: if the companion speaks for this card with stage Renewed, the phase is Renewed. The
    // same stage for another subscription gives Ready, and so does any stage not listed here.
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
        // Keyed on target, so the overlay dismissal and store opening run once per target rather
        // than on every recomposition. The early return leaves this composition without a sheet.
        LaunchedEffect(target) { nav.dismissOverlay(); vm.openStore(target, card?.name) }
        return
    }
    // waitingForPayment can be true only in the Ready phase. In Checking, NotYet or Renewed it is
    // false, whatever the card's renewalWaiting flag says.
    val state = RenewHandoffUiState(
        service = card?.let { it.namedService(lang) },
        phase = phase,
        // The receipt from the companion's last renewal result.
        addedDays = companion.result?.addedDays,
        addedDataBytes = companion.result?.addedDataBytes,
        walletEnabled = vm.walletReceiptEnabled,
        waitingForPayment = phase == HandoffPhase.Ready && card?.renewalWaiting == true,
        websiteFirst = vm.renewWebsiteFirst(),
    )
    // Every action uses target: the matched card's id, or the raw id when no card matched. The
    // hand-off functions re-resolve it through renewTarget, so even a null target reaches a
    // fallback subscription. Dismiss notifies the companion before the overlay closes.
    val actions = RenewHandoffActions(
        onOpenTelegram = { vm.handOffToTelegram(target) },
        onOpenWebsite = { vm.handOffToWebsite(target) },
        onPayInApp = {
            vm.subscription(target)?.let { vm.renewInWallet(it) }
        },
        onCheckAgain = { companion.checkAgain(vm) },
        onCheckRenewal = { vm.checkRenewalNow(target) },
        onDone = { companion.acknowledge() },
        onDismiss = {
            companion.onSheetDismissed()
            nav.dismissOverlay()
        },
    )
    RenewHandoffSheet(state, actions)
}

/**
 * Notification list. Items are rebuilt from uiState in the current language on every
 * recomposition. Mark-all and clear-all are remembered against the items list, so they act on the
 * ids currently on screen.
 */
@Composable
fun NotificationsSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    val lang = currentLanguage
    val items = vm.notificationItems(lang)

    // Аналитика: импрессии для app_broadcast уведомлений.
    val broadcastIds = vm.uiState?.notifications
        ?.filter { it.kind == "app_broadcast" }
        ?.map { it.id }
        ?: emptyList()
    // Keyed on the id list, so impressions are reported again only when the set of broadcast ids
    // changes, not on each recomposition. A freshly composed screen reports them again.
    LaunchedEffect(broadcastIds) {
        broadcastIds.forEach {
            vm.reportAppEvent(kind = "notification", id = it, event = "impression")
        }
    }

    val onBack = remember(nav) { nav::back }
    val onOpen: (String) -> Unit = remember(nav) { { id -> openNotification(nav, id) } }
    // Only unread ids are sent; when nothing is unread, the call receives an empty list.
    val onMarkAllRead: () -> Unit = remember(vm, items) {
        {
            vm.markNotificationsRead(items.filter { !it.read }.map { it.id })
        }
    }
    // Clears every listed id, read or not. lang is passed along with the ids, so it is one of the
    // remember keys.
    val onClearAll: () -> Unit = remember(vm, items, lang) {
        { vm.clearNotificationsWithUndo(items.map { it.id }, lang) }
    }

    val actions = NotificationsActions(
        onBack = onBack,
        onOpen = onOpen,
        onMarkAllRead = onMarkAllRead,
        onClearAll = onClearAll,
    )
    // loading is true only until the first dashboard load succeeds or fails.
    NotificationsScreen(
        items = items,
        actions = actions,
        loading = vm.uiState == null && vm.dashboardError == null,
    )
}

/**
 * Notification detail. The actions are passed positionally in this order: back, mark read, leave
 * (dismiss and go back), open a link, open a subscription, and open the subscriptions list.
 */
@Composable
fun NotificationDetailSlot(vm: VeldarioAppViewModel, nav: ShellNavigator, id: String) {
    val lang = currentLanguage
    // Holds the item while it is leaving, so the screen keeps showing it;
    // otherwise the item is looked up by id.
    val leaving = remember(id) { mutableStateOf<NotificationItem?>(null) }
    // Example: after the leave action sets leaving, a later recomposition still gets that item
    // even if it is no longer in notificationItems.
    val item = leaving.value ?: vm.notificationItems(lang).firstOrNull { it.id == id }
    NotificationDetailScreen(
        item = item,
        actions = NotificationDetailActions(
            remember(nav) { nav::back },
            // Marks an unread item read; an already-read one is left alone.
            remember(item, vm) {
                {
                    if (item != null && !item.read) vm.dismissAnnouncement(item.id)
                }
            },
            remember(item, leaving, nav, vm, lang) {
                {
                    // The leaving check makes the leave action run once: a second tap before
                    // navigation completes finds leaving already set and does nothing.
                    if (item != null && leaving.value == null) {
                        // Set before dismissing and navigating, so any recomposition those calls
                        // trigger reads the held item.
                        leaving.value = item
                        vm.dismissAnnouncement(item.id)
                        nav.back()
                    }
                }
            },
            remember(vm) {
                { url: String -> openLinkFromDetail(vm, url) }
            },
            remember(nav) {
                { subscriptionId: String -> nav.go(AppDestination.SubscriptionDetail(subscriptionId)) }
            },
            remember(nav) { { nav.go(AppDestination.Subscriptions) } },
        ),
    )
}

/**
 * The invite screen. Its state comes from [inviteUiState], its layout from [InviteScreen].
 */
@Composable
fun InviteSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    // The context is used only by share, which hands it to shareText.
    val context = LocalContext.current
    val lang = currentLanguage
    val state = vm.inviteUiState(lang)
    InviteScreen(
        state = state,
        actions = InviteActions(
            onBack = remember(nav) { nav::back },
            onCopy = remember(state) {
                {
                    // A null link copies nothing. The trailing Unit makes the lambda return Unit
                    // rather than the let expression's value.
                    state.link?.let { Clipboard.writeText(it) }
                    Unit
                }
            },
            onShare = remember(state, context, lang, vm) {
                {
                    val link = state.link
                    if (link != null) {
                        val title = AccountCopy.shareInvite.resolve(lang)
                        // The share body is the localized invite message with the link on its own
                        // line. The title goes to shareText separately.
                        val text = AccountCopy.shareInviteText.resolve(lang) + "\n" + link
                        // Only confirm once the share actually went out.
                        if (shareText(context, text, title)) {
                            vm.say(DesktopCopy.linkCopied)
                        }
                    }
                }
            },
            onSignIn = remember(vm) { { vm.requestSignIn() } },
        ),
    )
}

/**
 * Wallet is shown inside a pushed legacy container with a localized title, a remembered back
 * action and the "screen_wallet" tag.
 */
@Composable
fun WalletSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    val title = AppCopy.wallet.text()
    val back = remember(nav) { nav::back }
    PushedLegacy(title, back, "screen_wallet") {
        walletContent(vm)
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
    // target may be null when no subscription is known. renew still runs, and the companion is
    // begun with a null target and an empty sibling list.
    val target = renewTarget(subscriptionId)
    renew(target)
    renewalCompanion.begin(this, target, target?.let { siblingIds(it.id) }.orEmpty())
}

/**
 * Same arming as handOffToTelegram. The difference is that renewOnWebsite is called without the
 * target, which is used only to begin the companion.
 */
internal fun VeldarioAppViewModel.handOffToWebsite(subscriptionId: String?) {
    val target = renewTarget(subscriptionId)
    renewOnWebsite()
    renewalCompanion.begin(this, target, target?.let { siblingIds(it.id) }.orEmpty())
}

// Explicit tap on "Check now" — unlike handOffToTelegram/handOffToWebsite nothing is opened
// here, so this just (re)arms the watcher for the target and runs a check right away.
internal fun VeldarioAppViewModel.checkRenewalNow(subscriptionId: String?) {
    // Returns without arming anything when no subscription resolves, unlike the two hand-offs,
    // which begin the companion even with a null target.
    val target = renewTarget(subscriptionId) ?: return
    renewalCompanion.begin(this, target, siblingIds(target.id))
    // Runs after begin, so the check applies to the watcher that was just armed for target.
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

/**
 * Builds AccountUiState from the view model's current state. AccountTabSlot calls it on every
 * recomposition.
 */
internal fun VeldarioAppViewModel.accountUiState(): AccountUiState {
    val state = uiState
    // Comparing with true treats a missing state or user as not being in offline import mode.
    val offlineImportMode = state?.user?.let(::isOfflineImportMode) == true
    val subscriptions = subscriptionCards()
    val renewal = renewalCompanion
    // A waiting card's id is shown only while the companion is NotYet or Watching. For example, a
    // waiting card with stage Checking gives null.
    val renewalWaitingId = subscriptions.firstOrNull { it.renewalWaiting }?.id
        ?.takeIf { renewal.stage == RenewalStage.NotYet || renewal.stage == RenewalStage.Watching }
    // In offline import mode the display name is blank; otherwise it goes through
    // uiSafeDisplayText. Referral needs an account-enabled brand, a user, and offline import mode
    // off. The reseller block exists only when the user has resellerState. It is a fixed-order
    // list of localized lines, with counts through HxFormat.number and amounts through
    // formatMoney.
    return AccountUiState(
        displayName = if (offlineImportMode) "" else state?.user?.displayName?.let { uiSafeDisplayText(it, "") } ?: "",
        signedIn = repository.hasMobileSession(),
        subscriptions = subscriptions,
        selectedServiceId = selectedProfile?.subscriptionId,
        walletEnabled = walletReceiptEnabled,
        storeRow = renewInStore,
        giftRowTitle = (store.gift as? GiftUi.Offer)?.let {
            // The title is built only for a GiftUi.Offer, filled with its data and days. Any other
            // gift state leaves giftRowTitle null.
            StoreCopy.giftTitle.with("gb" to it.dataGb, "days" to it.days)
        },
        referralAvailable = AppBrand.current.veldarioAccount && state?.user != null && !offlineImportMode,
        update = updateUi(),
        unreadNotifications = unreadNotifications(),
        appVersion = "3.0.2",
        blockedReason = accountBlockReason,
        reseller = state?.user?.resellerState?.let { reseller ->
            ResellerUi(
                listOf(
                    resellerStatusLabel(reseller, languageTag),
                    "${languageAwareText(languageTag, "اعتبار", "Balance")}: ${formatMoney(reseller.balance, languageTag)}",
                    "${languageAwareText(languageTag, "سقف اعتبار", "Credit limit")}: ${formatMoney(reseller.creditLimit, languageTag)}",
                    "${languageAwareText(languageTag, "سیاست کمیسیون", "Commission policy")}: ${commissionPolicyLabel(reseller.commissionPolicy, language)}",
                    "${languageAwareText(languageTag, "مشتریان", "Customers")}: ${HxFormat.number(reseller.customerCount.toLong(), language)}",
                    "${languageAwareText(languageTag, "اشتراک فعال", "Active services")}: ${HxFormat.number(reseller.activeServices.toLong(), language)}",
                    "${languageAwareText(languageTag, "نیاز به تمدید", "Need renewal")}: ${HxFormat.number(reseller.expiredServices.toLong(), language)}",
                    "${languageAwareText(languageTag, "فروش", "Sales")}: ${formatMoney(reseller.sales, languageTag)}",
                    "${languageAwareText(languageTag, "کمیسیون", "Commission")}: ${formatMoney(reseller.commission, languageTag)}",
                    resellerPaidOrdersLabel(reseller.paidOrders, languageTag),
                    resellerTestPackageLabel(
                        count = reseller.testAccountCount,
                        limit = reseller.testAccountLimit,
                        remaining = reseller.testAccountRemaining,
                        languageTag = languageTag,
                    ),
                )
            )
        },
        loading = state == null && dashboardError == null,
        loadError = state == null && dashboardError != null,
        offline = !deviceOnline,
        renewalWaitingId = renewalWaitingId,
    )
}

/**
 * Turns a raw commission policy code into a readable label. Example: "Monthly_percent" is
 * lowercased and split into monthly and percent, both known, so English gives "Monthly,
 * percentage". "monthly_tiered" contains an unknown word and returns the sanitized raw text. Null
 * or blank input gives the localized unknown label.
 */
fun commissionPolicyLabel(raw: String?, language: AppLanguage): String {
    val safe = uiSafeDisplayText(raw, "")
    if (safe.isBlank()) {
        return if (language == AppLanguage.Fa) "نامشخص" else "Unknown"
    }
    val code = safe.lowercase()
    // Splits on underscore, dash or space, and drops empty pieces so repeated separators add no
    // words.
    val words = code.split('_', '-', ' ').filter(String::isNotBlank).map { word ->
        COMMISSION_POLICY_WORDS[word]
    }
    // Only translate when every word of the policy code is known; otherwise show it as-is.
    if (words.isEmpty() || words.any { it == null }) return safe
    val separator = if (language == AppLanguage.Fa) "، " else ", "
    val label = words.filterNotNull().joinToString(separator) { it.resolve(language) }
    // Only the first character of the joined label is capitalized. Farsi script has no letter
    // case, so the Farsi label comes out unchanged.
    return label.replaceFirstChar { character -> character.uppercase() }
}

/**
 * The default is the view model's own language, written with the label because the parameter
 * shadows that property.
 */
fun VeldarioAppViewModel.renewUiState(
    language: AppLanguage = this@renewUiState.language,
): RenewUiState {
    val cards = subscriptionCards()
    // An explicit renew target takes precedence over the selected profile's subscription. cardFor
    // then maps it to a card id, keeping the raw id when no card matches.
    val selected = renewSubscriptionId ?: selectedProfile?.subscriptionId
    val companion = renewalCompanion
    return RenewUiState(
        services = cards.map { card -> card.namedService(language) },
        selectedId = cardFor(cards, selected)?.id ?: selected,
        walletEnabled = walletReceiptEnabled,
        loading = uiState == null && dashboardError == null,
        waitingId = cards.firstOrNull { it.renewalWaiting }?.id?.takeIf {
            // Same waiting rule as the account state: a waiting card counts only while the
            // companion is NotYet or Watching.
            companion.stage == RenewalStage.NotYet || companion.stage == RenewalStage.Watching
        },
        offline = !deviceOnline,
        vpnConnected = vpnStatus.phase == VpnConnectionPhase.Connected,
    )
}

fun VeldarioAppViewModel.inviteUiState(
    language: AppLanguage = this@inviteUiState.language,
): InviteUiState {
    val referral = uiState?.referral
    val referralLink = referral?.inviteLink
    // A null result from safeReferralInviteLink leaves link null, and InviteSlot's copy and share
    // then do nothing.
    val inviteLink = referralLink?.let { safeReferralInviteLink(it) }
    // Invite counts and pending rewards are clamped at zero, and missing referral data shows as
    // zero.
    return InviteUiState(
        link = inviteLink,
        successfulInvites = referral?.successfulReferrals?.coerceAtLeast(0) ?: 0,
        pendingRewards = AccountCopy.toman.with(
            "amount" to (referral?.pendingRewards ?: 0L).coerceAtLeast(0L),
        ).resolve(language),
        signedIn = repository.hasMobileSession(),
    )
}

/**
 * Maps each notification to a display item. now is read once, so every item's age and needsRenewal
 * check use the same instant.
 */
fun VeldarioAppViewModel.notificationItems(
    language: AppLanguage = this@notificationItems.language,
): List<NotificationItem> {
    val locale = language.tag
    val now = System.currentTimeMillis()
    val subscriptions = uiState?.subscriptions.orEmpty()
    return uiState?.notifications.orEmpty().map { notification ->
        val kind = NotificationKind.of(notification.kind)
        // A creation time later than now yields an age of zero rather than a negative duration. An
        // unparseable or blank time gives no age, and then meta carries only the kind label.
        val ago = createdMillis(notification)?.let { created ->
            (now - created).coerceAtLeast(0L)
        }
        // targetId links to a subscription only when targetType lowercases to subscription or
        // service and the id is in uiState's subscriptions; otherwise subscriptionId stays null.
        val targetSubscription = notification.targetId
            ?.takeIf {
                notification.targetType?.lowercase()
                    .let { target -> target in SUBSCRIPTION_TARGETS }
            }
            ?.let { id ->
                subscriptions.firstOrNull { it.id == id }
            }
        NotificationItem(
            id = notification.id,
            title = notificationTitleLabel(notification, locale),
            detail = notificationDetailLabel(notification, locale),
            meta = HxFormat.join(
                listOfNotNull(
                    kind.label.resolve(language),
                    ago?.let { HxFormat.relative(it, language) },
                ),
                language,
            ),
            read = notification.read,
            ctaLabel = notification.ctaLabel
                ?.let { uiSafeDisplayText(it, "") }
                ?.takeIf(String::isNotBlank),
            ctaUrl = notification.ctaUrl
                ?.trim()
                ?.takeIf { it.startsWith("https://") || it.startsWith("tg://") },
            kind = kind,
            tone = severityTone(notification.severity),
            subscriptionId = targetSubscription?.id,
            subscriptionNeedsRenewal = targetSubscription?.let { subscription ->
                ServiceSummary.from(subscription, now).needsRenewal
            } == true,
            time = ago?.let { HxFormat.relative(it, language) },
        )
    }
}

/**
 * Tries Instant.parse first, then OffsetDateTime.parse for text the first parser rejects. Blank
 * text, or text both parsers reject, gives null instead of throwing.
 */
private fun createdMillis(n: VeldarioNotification): Long? {
    val created = n.createdAt.trim().takeIf(String::isNotEmpty) ?: return null
    return runCatching { Instant.parse(created).toEpochMilli() }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(created).toInstant().toEpochMilli() }.getOrNull()
}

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

/**
 * Navigates to the hand-off route for this id; RenewHandoffSheetSlot then resolves the card from
 * it.
 */
internal fun openRenewHandoff(nav: ShellNavigator, id: String) {
    nav.go(AppDestination.RenewHandoff(id))
}

/**
 * Clears the flag before signing out, in the same order as the dialog's inline confirm.
 */
internal fun signOutConfirmed(vm: VeldarioAppViewModel, confirmSignOut: MutableState<Boolean>) {
    confirmSignOut.value = false
    vm.signOut()
}

internal fun refreshSubscriptionCard(vm: VeldarioAppViewModel, id: String) {
    vm.refreshCard(id)
}

internal fun openRenewHandoffFor(nav: ShellNavigator, id: String) = openRenewHandoff(nav, id)

internal fun useSubscriptionCard(vm: VeldarioAppViewModel, id: String) {
    vm.useSubscription(id)
}

internal fun setQrForId(qrFor: MutableState<String>, id: String) {
    qrFor.value = id
}

/**
 * Ids not in cards are ignored. For a card where removalNeedsConfirmation is true, only
 * confirmRemoveFor is set so the dialog opens. Any other card is removed at once with undo.
 */
internal fun onRemoveRequest(
    cards: List<SubscriptionCardUi>,
    vm: VeldarioAppViewModel,
    lang: AppLanguage,
    confirmRemoveFor: MutableState<String?>,
    id: String,
) {
    val card = cards.firstOrNull { it.id == id } ?: return
    if (removalNeedsConfirmation(card)) confirmRemoveFor.value = card.id
    else vm.removeCardWithUndo(card, lang)
}

/**
 * The marker is cleared first so the dialog closes. Then the card is removed with undo, and
 * leaveRemovedSubscription moves off it toward next, or disconnects when next is null.
 */
internal fun confirmRemoval(
    vm: VeldarioAppViewModel,
    confirming: SubscriptionCardUi,
    lang: AppLanguage,
    next: Subscription?,
    confirmRemoveFor: MutableState<String?>,
    context: Context,
) {
    confirmRemoveFor.value = null
    vm.removeCardWithUndo(confirming, lang)
    vm.leaveRemovedSubscription(confirming, next) {
        // The plan store is supplied lazily, and a failure to obtain it becomes null instead of
        // propagating.
        runCatching { VpnPlanStoreProvider.get(context) }.getOrNull()
    }
}

internal fun renewTargetSelected(vm: VeldarioAppViewModel, id: String) = vm.selectRenewTarget(id)

internal fun renewViaTelegram(vm: VeldarioAppViewModel, id: String) = vm.handOffToTelegram(id)

internal fun renewViaWebsite(vm: VeldarioAppViewModel, id: String) = vm.handOffToWebsite(id)

internal fun renewCheckNow(vm: VeldarioAppViewModel, id: String) = vm.checkRenewalNow(id)

/**
 * Unknown ids are ignored, since renewInWallet needs a resolved subscription.
 */
internal fun renewInWalletFor(vm: VeldarioAppViewModel, id: String) {
    vm.subscription(id)?.let { vm.renewInWallet(it) }
}

internal fun openNotification(nav: ShellNavigator, id: String) {
    nav.go(AppDestination.Notification(id))
}

/**
 * Guards against repeats the same way the inline leave action does. Unlike that action, it
 * navigates back first and then clears the item with undo instead of dismissing it.
 */
internal fun clearAndBack(
    item: NotificationItem?,
    nav: ShellNavigator,
    vm: VeldarioAppViewModel,
    lang: AppLanguage,
    leaving: MutableState<NotificationItem?>,
) {
    if (item == null || leaving.value != null) return
    leaving.value = item
    nav.back()
    vm.clearNotificationsWithUndo(listOf(item.id), lang)
}

internal fun openLinkFromDetail(vm: VeldarioAppViewModel, url: String) {
    vm.openLink(url)
}

internal fun openRenewFromDetail(nav: ShellNavigator, id: String) {
    nav.go(AppDestination.RenewHandoff(id))
}

internal fun resolveCopyLabel(language: AppLanguage, copy: Copy) = copy.resolve(language)

/**
 * Private wrapper so WalletSlot's content lambda only forwards the view model to LegacyWallet.
 */
@Composable
private fun walletContent(vm: VeldarioAppViewModel) {
    LegacyWallet(
        vm = vm,
    )
}
