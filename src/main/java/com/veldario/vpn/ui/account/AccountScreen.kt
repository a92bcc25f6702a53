/*
 * Renders the account home from an AccountUiState and sends every tap to a callback in
 * AccountActions, so apart from what rememberFirstVisit keeps, the screen holds no state of its
 * own. AccountScreen picks one of three bodies: skeleton placeholders while loading, an error
 * state with retry after a failed load, or the full column. Identity, ServiceCard or
 * NoServiceCard, and ResellerCard each draw one part of that column. Those parts, the section
 * headers and the row groups are staggered through hxEntrance with order indexes 0 to 6, all with
 * the same firstVisit flag. Copy goes through text(...), and numbers and sizes are formatted for
 * the current language.
 */
package com.veldario.vpn.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxErrorState
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxListRow
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSkeleton
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStateAction
import com.veldario.vpn.ui.design.HxStatusPill
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.Wallet
import com.veldario.vpn.ui.store.StoreCopy

/**
 * The account home: who is signed in, the subscription in use with its ring and verdict, then the
 * rows that open the account's screens (subscriptions, store, gift, invite, wallet, notifications,
 * update, settings, help, about), the reseller shortcut and sign-out. Pure and state-driven.
 */
@Composable
internal fun AccountScreen(
    state: AccountUiState,
    actions: AccountActions,
    modifier: Modifier = Modifier,
) {
    // Read once and passed to every hxEntrance call below, so all staggered pieces get the same
    // flag alongside their own order index.
    val firstVisit = rememberFirstVisit()
    val colors = Hx.colors
    // Captured here for the notification count below and for ServiceCard, which formats its time
    // and data readings with it.
    val lang = currentLanguage
    HxScreen(
        title = text(AccountCopy.title),
        testTag = "screen_account",
        modifier = modifier,
    ) {
        // With no account data yet, the spinner and the load error stand alone.
        if (state.loading) {
            // Three skeleton blocks stand in for the content, each twice the height of a tall row
            // and shaped like a card.
            Column(Modifier.fillMaxWidth().testTag(AccountTags.Loading), verticalArrangement = Arrangement.spacedBy(HxSpace.stack)) {
                repeat(3) { HxSkeleton(Modifier.fillMaxWidth().height(HxSize.rowTall * 2), shape = HxShapes.card) }
            }
            // Returning from the HxScreen lambda keeps the screen title while skipping everything
            // else. Loading is checked before loadError, so a state with both set shows the
            // skeletons.
            return@HxScreen
        }
        if (state.loadError) {
            // The error state replaces the whole body. Its retry action is wired to
            // actions.onRetry and tagged for tests.
            HxErrorState(
                title = text(AccountCopy.loadErrorTitle),
                message = text(AccountCopy.loadErrorMessage),
                primary = HxStateAction(text(AppCopy.retry), actions.onRetry, AccountTags.Retry, HxIcons.refresh),
            )
            // Without this return the banners, cards and rows would render underneath the error
            // state.
            return@HxScreen
        }
        Column(verticalArrangement = Arrangement.spacedBy(HxSpace.stack)) {
            // Unlike loading and loadError, being offline only adds a caution banner above the
            // normal content.
            if (state.offline) {
                HxBanner(
                    text(AccountCopy.offlineTitle), text(AccountCopy.offlineMessage), HxTone.Caution,
                    icon = HxIcons.offline, testTag = AccountTags.Offline,
                )
            }
            // The reason string goes straight to the banner as its message, without passing
            // through text().
            state.blockedReason?.let { reason ->
                HxBanner(text(AccountCopy.blockedTitle), reason, HxTone.Alert, testTag = AccountTags.Blocked)
            }
            Identity(state, actions, Modifier.hxEntrance(0, firstVisit))
            // Copied into a local so the null check smart-casts it for ServiceCard.
            val primary = state.primary
            if (primary != null) {
                // The waiting note shows only when the renewal being waited on has this card's id.
                // A renewal pending for a different subscription shows nothing here.
                ServiceCard(primary, state.renewalWaitingId == primary.id, actions, lang, Modifier.hxEntrance(1, firstVisit))
            } else {
                NoServiceCard(state, actions, Modifier.hxEntrance(1, firstVisit))
            }

            HxSectionHeader(text(AccountCopy.sectionService), Modifier.hxEntrance(2, firstVisit))
            HxRowGroup(Modifier.hxEntrance(3, firstVisit)) {
                // With an empty subscription list the row shows the generic subtitle. Otherwise it
                // shows subscriptionsLabel(size), so three subscriptions give
                // subscriptionsLabel(3).
                HxListRow(
                    title = text(AccountCopy.manageSubscriptions),
                    subtitle = if (state.subscriptions.isEmpty()) text(AccountCopy.subscriptionsRowSub)
                    else text(subscriptionsLabel(state.subscriptions.size)),
                    leadingIcon = HxIcons.routeVip,
                    showChevron = true,
                    onClick = actions.onOpenSubscriptions,
                    testTag = AccountTags.Subscriptions,
                )
                // The optional rows below each have their own gate in the state: a boolean flag
                // for store, invite and wallet, and a non-null title for the gift row.
                if (state.storeRow) {
                    HxListRow(text(StoreCopy.storeTitle), leadingIcon = HxIcons.renew, showChevron = true,
                        onClick = actions.onOpenStore, testTag = AccountTags.Store)
                }
                // The gift row's title comes from the state rather than from fixed copy, and the
                // row is absent when that title is null.
                state.giftRowTitle?.let { gift ->
                    HxListRow(text(gift), leadingIcon = HxIcons.gift, showChevron = true,
                        onClick = actions.onOpenGift, testTag = AccountTags.Gift)
                }
                if (state.referralAvailable) {
                    HxListRow(text(AppCopy.invite), subtitle = text(AccountCopy.inviteRowSub), leadingIcon = HxIcons.share,
                        showChevron = true, onClick = actions.onOpenInvite, testTag = AccountTags.Invite)
                }
                if (state.walletEnabled) {
                    HxListRow(text(AppCopy.wallet), subtitle = text(AccountCopy.walletRowSub), leadingIcon = HxIcons.Wallet,
                        showChevron = true, onClick = actions.onOpenWallet, testTag = AccountTags.Wallet)
                }
                // The notifications row is always present. Only its subtitle depends on the unread
                // count.
                HxListRow(
                    title = text(AppCopy.notifications),
                    subtitle = if (state.unreadNotifications > 0) {
                        // The count is formatted for the current language and fills the "count"
                        // placeholder, so 5 unread gives HxFormat.number(5, lang). A count of zero
                        // or less shows notificationsNone.
                        text(AccountCopy.notificationsUnread.with("count" to HxFormat.number(state.unreadNotifications.toLong(), lang)))
                    } else text(AccountCopy.notificationsNone),
                    leadingIcon = HxIcons.bell,
                    showChevron = true,
                    onClick = actions.onOpenNotifications,
                    testTag = AccountTags.Notifications,
                )
            }

            HxSectionHeader(text(AccountCopy.sectionApp), Modifier.hxEntrance(4, firstVisit))
            HxRowGroup(Modifier.hxEntrance(5, firstVisit)) {
                val update = state.update
                // Both a non-null update and its available flag are needed. A missing versionLabel
                // fills the "version" placeholder with an empty string.
                if (update != null && update.available) {
                    // Unlike the other rows this one has a trailing tag and no chevron.
                    HxListRow(
                        title = text(AccountCopy.updateAvailable.with("version" to (update.versionLabel ?: ""))),
                        subtitle = text(AccountCopy.updateInstall),
                        leadingIcon = HxIcons.update,
                        trailing = ComposableSingletonsAccountScreen.updateTag,
                        onClick = actions.onUpdate,
                        testTag = AccountTags.Update,
                    )
                }
                // Settings, help and about are always listed, whatever the account state.
                HxListRow(text(AppCopy.settings), subtitle = text(AccountCopy.settingsRowSub), leadingIcon = HxIcons.settings,
                    showChevron = true, onClick = actions.onOpenSettings, testTag = AccountTags.Settings)
                HxListRow(text(AppCopy.help), subtitle = text(AccountCopy.helpRowSub), leadingIcon = HxIcons.help,
                    showChevron = true, onClick = actions.onOpenHelp, testTag = AccountTags.Help)
                HxListRow(text(AppCopy.about), subtitle = text(AccountCopy.aboutRowSub), leadingIcon = HxIcons.about,
                    showChevron = true, onClick = actions.onOpenAbout, testTag = AccountTags.About)
            }

            // The reseller card takes entrance index 6 and appears only when the state carries
            // reseller data.
            state.reseller?.let { reseller -> ResellerCard(reseller, actions, Modifier.hxEntrance(6, firstVisit)) }

            // Sign-out is offered only to a signed-in user. Guests reach sign-in through Identity
            // or NoServiceCard instead.
            if (state.signedIn) {
                HxButton(
                    text = text(AppCopy.signOut),
                    onClick = actions.onSignOut,
                    modifier = Modifier.fillMaxWidth(),
                    style = HxButtonStyle.Ghost,
                    size = HxButtonSize.Medium,
                    leadingIcon = HxIcons.logout,
                    testTag = AccountTags.SignOut,
                )
            }
            // A blank app version skips the caption, which avoids a version line with an empty
            // value.
            if (state.appVersion.isNotBlank()) {
                Text(
                    text(AccountCopy.version.with("version" to state.appVersion)),
                    Modifier.fillMaxWidth().padding(top = HxSpace.xs),
                    color = colors.textFaint,
                    style = Hx.type.caption,
                )
            }
        }
    }
}

/** Who this is: the account name when signed in, else the guest line with its sign-in call. */
@Composable
private fun Identity(state: AccountUiState, actions: AccountActions, modifier: Modifier) {
    val colors = Hx.colors
    // The identity block is always the column's first item and carries its own test tag.
    Column(modifier.fillMaxWidth().testTag(AccountTags.Identity), verticalArrangement = Arrangement.spacedBy(HxSpace.xxs)) {
        if (state.signedIn) {
            // A blank display name falls back to accountFallbackName, so the title line is never
            // empty.
            Text(state.displayName.ifBlank { text(AccountCopy.accountFallbackName) }, color = colors.textStrong, style = Hx.type.title)
            Text(text(AccountCopy.signedIn), color = colors.textMuted, style = Hx.type.caption)
        } else {
            Text(text(AccountCopy.guestTitle), color = colors.textStrong, style = Hx.type.title)
            Text(text(AccountCopy.guestMessage), color = colors.textMuted, style = Hx.type.bodySmall)
            // The sign-in button depends on the brand's veldarioAccount flag. Brands without it
            // show the guest lines and no action.
            if (AppBrand.current.veldarioAccount) {
                HxButton(
                    text = text(AccountCopy.signIn),
                    onClick = actions.onSignIn,
                    modifier = Modifier.padding(top = HxSpace.xs),
                    style = HxButtonStyle.Outline,
                    size = HxButtonSize.Small,
                    leadingIcon = HxIcons.account,
                    testTag = AccountTags.SignIn,
                )
            }
        }
    }
}

/** The subscription in use: ring, name and status, the verdict, the readings and the renew action. */
@Composable
private fun ServiceCard(
    card: SubscriptionCardUi,
    waiting: Boolean,
    actions: AccountActions,
    lang: AppLanguage,
    modifier: Modifier,
) {
    val colors = Hx.colors
    val service = card.service
    // Computed once so the status pill, the verdict title and the verdict message all come from
    // the same verdict.
    val verdict = service.verdict()
    // The glow takes the service tone only when the service needs renewal or is disabled. In every
    // other case the tone is null.
    GlowCard(tone = service.tone.takeIf { service.needsRenewal || service.disabled }, modifier = modifier, testTag = AccountTags.ServiceCard) {
        Text(text(AccountCopy.yourService), color = colors.textMuted, style = Hx.type.caption)
        Row(
            Modifier.fillMaxWidth().padding(top = HxSpace.sm),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The ring sits to the left of the column and keeps its own width.
            ServiceRing(service, Modifier.testTag(AccountTags.ServiceRing))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(HxSpace.md)) {
                Row(horizontalArrangement = Arrangement.spacedBy(HxSpace.sm), verticalAlignment = Alignment.Top) {
                    // The name takes the remaining width and wraps to at most two lines, so the
                    // status pill beside it is never pushed out.
                    Text(text(card.name), Modifier.weight(1f), color = colors.textStrong, maxLines = 2, style = Hx.type.title)
                    HxStatusPill(text(verdict.word), verdict.tone)
                }
                // numericValue is daysLeft as a Double and is null when the service reports no
                // days left. The displayed value comes from timeLabel in the current language.
                StatTile(
                    label = text(AccountCopy.timeLeft),
                    value = service.timeLabel.resolve(lang),
                    numericValue = service.daysLeft?.toDouble(),
                    dot = colors.ringTime(service.tone),
                )
                // The data tile follows the same pattern, with dataLeftBytes as the numeric value
                // and a dot coloured for data.
                StatTile(
                    label = text(AccountCopy.dataLeft),
                    value = service.dataLabel.resolve(lang),
                    numericValue = service.dataLeftBytes?.toDouble(),
                    dot = colors.ringData(service.tone),
                    supporting = service.dataLimitBytes?.let {
                        // The limit is formatted once for AppLanguage.Fa and once for
                        // AppLanguage.En, and wrapped in a Copy. text() then picks the matching
                        // form rather than this code using lang. There is no supporting line when
                        // dataLimitBytes is null.
                        text(AccountCopy.ofTotal.with("total" to Copy(HxFormat.dataSize(it, AppLanguage.Fa), HxFormat.dataSize(it, AppLanguage.En))))
                    },
                )
            }
        }
        // The verdict's title and message, when it has them.
        if (verdict.title != null || verdict.message != null) {
            // This block is shown when the verdict has either a title or a message, and each line
            // is drawn only if present.
            Column(Modifier.padding(top = HxSpace.md).testTag(AccountTags.Verdict), verticalArrangement = Arrangement.spacedBy(HxSpace.xxs)) {
                // The verdict title is coloured by the verdict's tone, matching the status pill
                // above it.
                verdict.title?.let { Text(text(it), color = colors.tone(verdict.tone), style = Hx.type.bodyStrong) }
                verdict.message?.let { Text(text(it), color = colors.text, style = Hx.type.bodySmall) }
            }
        }
        // The waiting flag is worked out by the caller from renewalWaitingId.
        if (waiting) {
            Text(
                text(AccountCopy.renewalWaiting),
                Modifier.padding(top = HxSpace.sm).testTag(AccountTags.Waiting),
                color = colors.textMuted,
                style = Hx.type.bodySmall,
            )
        }
        // A disabled service is turned back on by support, not by renewing.
        if (!service.disabled) {
            // Renew passes this card's id to actions.onRenew. The button is filled (Primary) when
            // the service needs renewal and outlined otherwise.
            HxButton(
                text = text(AppCopy.renew),
                onClick = { actions.onRenew(card.id) },
                modifier = Modifier.fillMaxWidth().padding(top = HxSpace.md),
                style = if (service.needsRenewal) HxButtonStyle.Primary else HxButtonStyle.Outline,
                size = HxButtonSize.Medium,
                leadingIcon = HxIcons.renewAction,
                testTag = AccountTags.Renew,
            )
        }
    }
}

/** No subscription yet: the add call, and the sign-in call for a signed-out user of a brand with accounts. */
@Composable
private fun NoServiceCard(state: AccountUiState, actions: AccountActions, modifier: Modifier) {
    val colors = Hx.colors
    // This card is drawn with the Idle tone and the same test tag as ServiceCard, so tests find
    // either card under one tag.
    GlowCard(tone = HxTone.Idle, modifier = modifier, testTag = AccountTags.ServiceCard) {
        Text(text(AccountCopy.noServiceTitle), color = colors.textStrong, style = Hx.type.title)
        Text(text(AccountCopy.noServiceSub), Modifier.padding(top = HxSpace.xs), color = colors.textMuted, style = Hx.type.body)
        // The add-subscription button is always shown in this card and uses the default button
        // style.
        HxButton(
            text = text(AppCopy.addSubscription),
            onClick = actions.onAddSubscription,
            modifier = Modifier.fillMaxWidth().padding(top = HxSpace.md),
            size = HxButtonSize.Medium,
            leadingIcon = HxIcons.add,
            testTag = AccountTags.AddSubscription,
        )
        // NoServiceCard is also shown to signed-in users, so this second button needs both
        // conditions: signed out, and a brand with accounts.
        if (!state.signedIn && AppBrand.current.veldarioAccount) {
            HxButton(
                text = text(AccountCopy.haveAccount),
                onClick = actions.onSignIn,
                modifier = Modifier.fillMaxWidth().padding(top = HxSpace.sm),
                style = HxButtonStyle.Ghost,
                size = HxButtonSize.Medium,
                testTag = AccountTags.HaveAccount,
            )
        }
    }
}

/** The reseller's summary lines and its two shortcuts. */
@Composable
private fun ResellerCard(reseller: ResellerUi, actions: AccountActions, modifier: Modifier) {
    val colors = Hx.colors
    // Unlike the service cards, this is a plain HxCard without a glow tone.
    HxCard(modifier.fillMaxWidth(), testTag = AccountTags.Reseller) {
        Text(text(AccountCopy.reseller), color = colors.textStrong, style = Hx.type.title)
        // Each reseller line is a ready string drawn as given, one Text per line, in list order.
        reseller.lines.forEach { line -> Text(line, color = colors.text, style = Hx.type.bodySmall) }
        // Renewals gets the outlined style and the test package gets the ghost style, so the two
        // shortcuts are stacked with different emphasis.
        HxButton(
            text = text(AccountCopy.resellerRenewals),
            onClick = actions.onResellerRenewals,
            modifier = Modifier.fillMaxWidth().padding(top = HxSpace.md),
            style = HxButtonStyle.Outline,
            size = HxButtonSize.Medium,
            testTag = AccountTags.ResellerRenewals,
        )
        HxButton(
            text = text(AccountCopy.resellerTestPackage),
            onClick = actions.onResellerTestPackage,
            modifier = Modifier.fillMaxWidth().padding(top = HxSpace.sm),
            style = HxButtonStyle.Ghost,
            size = HxButtonSize.Medium,
            testTag = AccountTags.ResellerTestPackage,
        )
    }
}
