package com.veldario.vpn.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.ui.components.RefreshIconButton
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxType

// Subscriptions screen.
//
// The shared [com.veldario.vpn.ui.design.HxScreen] shell (the bar with its
// Back button and a refresh-all action) wraps a list of subscription cards.
// Every card is one service rendered as a [GlowCard], framed in the service
// tone when the subscription needs renewal or is disabled. When the state
// carries a QR, its sheet opens over the screen.

private const val FULL_TURN = 360f
private const val REFRESH_TURN_MS = 900
private const val BUSY_ALPHA = 0.6f
/**
 * Number of placeholder cards drawn during the first load on a first visit.
 */
private const val SKELETON_CARDS = 3
private const val SKELETON_SUMMARY_FRACTION = 0.4f
private const val QR_PIXELS = 512

/**
 * The QR sheet is emitted after the shell, so it draws over the whole screen, including the bar.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun SubscriptionsScreen(
    state: SubscriptionsUiState,
    actions: SubscriptionsActions,
    modifier: Modifier = Modifier,
) {
    // The first-visit flag lets a later re-entry skip the skeleton.
    val lang = currentLanguage()
    val motion = Hx.motion
    val firstVisit = rememberFirstVisit()

    HxScreen(
        title = text(AccountCopy.subscriptions),
        testTag = "screen_subscriptions",
        modifier = modifier,
        onBack = actions.onBack,
        backDescription = text(AppCopy.back),
        actions = {
            // Only a fully loaded catalog can be refreshed; the button sits
            // off while anything else is in flight so the gestures never race.
            RefreshAllButton(
                refreshing = state.refreshingAll,
                enabled = state.loaded && !state.loading &&
                    !state.busy && !state.refreshingAll,
                onClick = actions.onRefreshAll,
            )
        },
        scroll = false,
        contentPadding = PaddingValues(HxSpace.none),
    ) {
        // The shell adds no padding here, so the body keeps its own gap
        // above the first card.
        val shellPadding = PaddingValues(
            top = HxSpace.md,
        )
        // Branch order matters. While the first load runs, a pending error code still yields the
        // skeleton branch. Once data is loaded, a background load or an error code falls through
        // to the list, so loaded cards stay on screen.
        when {
            // First load: placeholder cards give the page its shape, on the
            // first visit only.
            state.loading && !state.loaded -> {
                // On a later visit the first load shows an empty body, with no skeleton and no
                // list, until loading ends or data arrives.
                if (firstVisit) {
                    HxContentSkeleton(
                        cards = SKELETON_CARDS,
                        modifier = Modifier.padding(shellPadding),
                    )
                }
            }

            // The error panel shows once the load is over.
            state.errorCode != null && !state.loading && !state.loaded -> {
                ErrorPanel(
                    code = state.errorCode,
                    onRetry = actions.onRetry,
                    onBack = actions.onBack,
                    modifier = Modifier.padding(shellPadding),
                    motion = motion,
                )
            }

            else -> {
                // The pull indicator tracks the same refreshingAll flag as the bar button, so both
                // show one operation.
                PullToRefreshBox(
                    isRefreshing = state.refreshingAll,
                    onRefresh = actions.onRefreshAll,
                    modifier = Modifier.padding(shellPadding),
                ) {
                    // The empty panel sits inside the pull box, so pulling still refreshes
                    // everything. Its own button is off while a refresh-all or another operation
                    // is in flight.
                    if (state.cards.isEmpty()) {
                        EmptyPanel(
                            onRefresh = actions.onRefreshAll,
                            enabled = !state.refreshingAll && !state.busy,
                            hint = state.pullHint,
                            motion = motion,
                        )
                    } else {
                        // The stagger receives the current card ids in list order, the same ids
                        // the items are keyed by.
                        LazyColumn(
                            // Items are keyed by card id.
                            modifier = Modifier.fillMaxSize().hxStagger(state.cards.map { it.id }),
                            contentPadding = PaddingValues(
                                start = HxSpace.md,
                                top = HxSpace.xs,
                                end = HxSpace.md,
                                bottom = HxSpace.xxl,
                            ),
                            verticalArrangement = Arrangement.spacedBy(HxSpace.md),
                        ) {
                            // Keys must be unique within the list, because LazyColumn rejects a
                            // key used twice. animateItem relies on these keys to follow a card
                            // when it moves.
                            items(state.cards, key = { it.id }) { card ->
                                SubscriptionCard(
                                    card = card,
                                    actions = actions,
                                    modifier = Modifier
                                        .hxVanish()
                                        .hxAppear()
                                        .animateItem(),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // QR sheet for the open subscription.
    state.qr?.let { qr ->
        SubscriptionQrSheet(qr, actions)
    }
}

@Composable
/** Shell action: refresh every card at once. Spins while the refresh-all is
 *  in flight. */
private fun RefreshAllButton(
    refreshing: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    RefreshIconButton(
        refreshing = refreshing,
        refreshDescription = text(AccountCopy.refreshAll),
        refreshingDescription = text(AccountCopy.refreshing),
        onClick = onClick,
        tag = "subscriptions_refresh_all",
        enabled = enabled,
    )
}

/** One subscription card: a [GlowCard] framed in the service tone when the
 *  subscription needs renewal or is disabled. Sequence number plus name. */
@Composable
internal fun SubscriptionCard(
    card: SubscriptionCardUi,
    actions: SubscriptionsActions,
    modifier: Modifier = Modifier,
) {
    val colors = Hx.colors
    val lang = currentLanguage()
    val service = card.service
    // The verdict supplies the title icon, its description and the tone used for the renew button.
    val verdict = verdict(service)
    val name = text(card.name)
    // Only a subscription that needs action gets the tone frame.
    GlowCard(
        tone = service.tone.takeIf { service.needsRenewal || service.disabled },
        modifier = modifier,
        // A busy card or one whose subscription needs renewal shows pressed.
        pressed = card.inUse || service.needsRenewal,
        testTag = SubscriptionsTags.card(card.id),
    ) {
        // Text on the card, including the title and the reference id, can be selected and copied.
        SelectionContainer {
            Column {
                // Title row: the sequence number and the name. The address
                // lives in the QR sheet, not on the card.
                Row(
                    modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The row merges its children, so the verdict icon description and the title
                    // are read as one node.
                    Icon(
                        verdict.icon,
                        contentDescription = text(verdict.iconDescription),
                        tint = verdict.tone)
                    Spacer(Modifier.width(HxSpace.sm))
                    // A null sequence leaves the bare name. Sequence 2 with name "Alpha" gives "2.
                    // Alpha". Long names are cut to one line with an ellipsis.
                    Text(
                        text = if (card.sequence != null) "${card.sequence}. $name" else name,
                        modifier = Modifier.weight(1f),
                        style = HxType.body.copy(fontWeight = FontWeight.SemiBold),
                        color = colors.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                }

                // While a card-scoped operation runs, a progress bar with its
                // phase sits under the title.
                card.progress?.let { progress ->
                    HxProgress(
                        progress = progress,
                        phase = text(phaseLabel(card.phase)),
                        motion = Hx.motion,
                        performLoop = true)
                    // The spacer exists only alongside the progress bar, so an idle card has no
                    // extra gap.
                    Spacer(Modifier.height(HxSpace.md))
                }

                // A subscription that needs action gets the renew button;
                // otherwise the masked reference id sits here.
                if (service.needsRenewal || service.disabled) {
                    // Renew fires the same onInstall action as the rail's install button. While
                    // the card is in use it shows a spinner and takes no taps.
                    KeyCapButton(
                        text = text(AccountCopy.serviceRenew),
                        onClick = { actions.onInstall(card.id) },
                        icon = Icons.Filled.OpenInNew,
                        enabled = !card.inUse,
                        loading = card.inUse,
                        loadingDescription = text(AccountCopy.refreshing),
                        modifier = Modifier.fillMaxWidth(),
                        variant = KeyCapVariant.Filled,
                        color = verdict.tone,
                        tag = SubscriptionsTags.install(card.id),
                    )
                } else {
                    // Monospace digits keep every character the same width, so the id does not
                    // shift when it is revealed.
                    val mono = LocalMonoFontFamily.current
                    // The masked and revealed forms both come from shortKey of the reference id.
                    // Only card.idRevealed switches between them.
                    KeyCapDigits(
                        text = shortKey(service.referenceId),
                        modifier = Modifier.fillMaxWidth(),
                        // The reference id stays masked until the eye chip
                        // reveals it.
                        selected = true,
                        reveal = card.idRevealed,
                        contentDescription = stringResource(AppText.subscriptionCardRefDescription),
                        align = KeyCapDigitsAlign.Start,
                        style = HxType.body.merge(
                            TextStyle(fontFamily = mono, fontWeight = FontWeight.SemiBold)),
                    )
                }
                Spacer(Modifier.height(HxSpace.sm))

                // Key rail: the eye chip toggles the reference id; install
                // opens the subscription address.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
                    ) {
                        // The icon and spoken description flip with idRevealed, so the chip always
                        // names the action it will take next.
                        KeyCapButton(
                            text = text(AppCopy.verificationRowLabel),
                            onClick = { actions.onToggleIdVisibility(card.id) },
                            icon = if (card.idRevealed) Icons.Filled.VisibilityOff
                            else Icons.Filled.Visibility,
                            contentDescription = text(
                                if (card.idRevealed) AccountCopy.hideReferenceId
                                else AccountCopy.showReferenceId
                            ),
                            // Accent while revealed, muted otherwise.
                            variant = KeyCapVariant.Filled,
                            color = if (card.idRevealed) Hx.colors.accent else Hx.colors.muted,
                            tag = SubscriptionsTags.toggle(card.id),
                        )
                        // Install appears only when the card allows it, and it is disabled with a
                        // spinner while the card is in use.
                        if (card.canInstall) {
                            KeyCapButton(
                                text = text(AccountCopy.shareSubscription),
                                onClick = { actions.onInstall(card.id) },
                                icon = Icons.Filled.OpenInNew,
                                enabled = !card.inUse,
                                loading = card.inUse,
                                loadingDescription = text(AccountCopy.refreshing),
                                color = qrInk(),
                                tag = SubscriptionsTags.install(card.id),
                            )
                        }
                    }
                }
            }
        }
    }
}
