package com.veldario.vpn.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.veldario.vpn.desktop.ui.DesktopCopy
import com.veldario.vpn.platform.Clipboard
import com.veldario.vpn.platform.LocalContext
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.onboarding.say
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.dismissAnnouncement

@Composable
fun NotificationDetailSlot(vm: VeldarioAppViewModel, nav: ShellNavigator, id: String) {
    val lang = currentLanguage
    // Holds the item while it is leaving, so the screen keeps showing it;
    // otherwise the item is looked up by id.
    val leaving = remember(id) { mutableStateOf<NotificationItem?>(null) }
    // A held item takes precedence over the lookup. If no item has this id, null goes to the
    // screen unchanged.
    val item = leaving.value ?: notificationItems(vm, lang).firstOrNull { it.id == id }
    NotificationDetailScreen(
        item = item,
        actions = NotificationDetailActions(
            remember(nav) { nav::back },
            // Marks an unread item read; an already-read one is left alone.
            remember(item, vm) {
                {
                    // A null item makes this a no-op.
                    if (item != null && !item.read) dismissAnnouncement(vm, item.id)
                }
            },
            remember(item, leaving, nav, vm, lang) {
                {
                    if (item != null) {
                        // Set before dismissing, so that if dismissal drops this id from the list,
                        // the screen still shows the item while it navigates back.
                        leaving.value = item
                        dismissAnnouncement(vm, item.id)
                        nav.back()
                    }
                }
            },
            remember(vm) {
                { url: String -> vm.openUrl(url) }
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
    val context = LocalContext.current
    val lang = currentLanguage
    val state = inviteUiState(vm, lang)
    InviteScreen(
        state = state,
        actions = InviteActions(
            onBack = remember(nav) { nav::back },
            onCopy = remember(state) {
                {
                    state.link?.let { Clipboard.writeText(it) }
                    // The ?.let expression may be null, so this makes the lambda return Unit.
                    Unit
                }
            },
            onShare = remember(state, context, lang, vm) {
                {
                    val l = state.link
                    if (l != null) {
                        val title = AccountCopy.shareInvite.resolve(lang)
                        // The invite text comes first, with the link on its own line below it.
                        val text = AccountCopy.shareInviteText.resolve(lang) + "\n" + l
                        // Only confirm once the share actually went out.
                        if (shareText(context, text, title)) {
                            say(vm, DesktopCopy.linkCopied)
                        }
                    }
                }
            },
            onSignIn = remember(vm) { { vm.requestSignIn() } },
        ),
    )
}
