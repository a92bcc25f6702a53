/*
 * Renders the subscriptions screen from a SubscriptionsUiState and hands every user intent to
 * SubscriptionsActions callbacks. It keeps no screen state of its own beyond a first-visit flag,
 * per-action interaction sources and the remembered QR bitmap. SubscriptionsScreen wraps the body
 * in HxScreen with the refresh-all and add bar actions. SubscriptionsContent then picks a
 * skeleton, an error state, an empty state or the card list. Each card's header, tags, messages
 * and buttons are derived in SubscriptionCardContent from the card and its ServiceSummary. The QR
 * sheet is drawn over the shell whenever state.qr is non-null, and its dismissal goes back through
 * actions.onDismissQr.
 */
@file:JvmName("SubscriptionsScreenKt")

package com.veldario.vpn.ui.account

import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.components.RefreshIconButton
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBottomSheet
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSkeleton
import com.veldario.vpn.ui.design.HxSpace
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxEmptyState
import com.veldario.vpn.ui.design.HxErrorState
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxStateAction
import com.veldario.vpn.ui.design.MotionPolicy
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.ripple
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.veldario.vpn.ui.design.hxPressScale
import com.veldario.vpn.ui.design.rememberLoopPermit
import androidx.compose.foundation.Image
import com.veldario.vpn.ui.components.QrCodeBitmapFactory
import com.veldario.vpn.ui.design.HxIconButton
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxStatusPill
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.model.ServiceSummary

// Placeholder shown while the subscriptions load.
@Composable
private fun SubscriptionsSkeleton() {
    // A chip-shaped bar at 40% width stands in for the summary line, and card-shaped blocks stand
    // in for cards. The test tag lets tests detect the loading phase.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = HxSpace.gutter)
            .testTag("subscriptions_loading"),
        verticalArrangement = Arrangement.spacedBy(HxSpace.stack),
    ) {
        HxSkeleton(modifier = Modifier.fillMaxWidth(0.4f).height(HxSpace.lg), shape = HxShapes.chip)
        // The placeholder count is fixed at three and does not depend on how many cards will
        // arrive. Each block is three tall rows high to approximate a card.
        repeat(3) {
            HxSkeleton(
                modifier = Modifier.fillMaxWidth().height(HxSize.rowTall * 3),
                shape = HxShapes.card,
            )
        }
    }
}

/**
 * The subscriptions screen: the shared shell with refresh-all and add in its bar, the body by
 * state below it, and the QR sheet over the whole screen while the state carries one.
 */
@Composable
fun SubscriptionsScreen(
    state: SubscriptionsUiState,
    actions: SubscriptionsActions,
    modifier: Modifier = Modifier,
) {
    // The language is read once here and passed down because the summary line inside the lazy list
    // resolves its copy against an explicit language.
    val lang = currentLanguage
    // The first-visit flag lets a later re-entry skip the entrance.
    val firstVisit = rememberFirstVisit()
    // The motion policy is read at screen level and passed to every card, so that card staggering
    // can be switched off for the whole list.
    val policy = Hx.motion
    // The body supplies its own LazyColumn, so the shell is told not to scroll and only adds top
    // padding.
    HxScreen(
        title = text(AccountCopy.subscriptions),
        testTag = "screen_subscriptions",
        modifier = modifier,
        onBack = actions.onBack,
        backLabel = text(AppCopy.back),
        actions = { SubscriptionsTopBarActions(state, actions) },
        scrollable = false,
        contentPadding = PaddingValues(top = HxSpace.md),
    ) {
        SubscriptionsContent(state, actions, lang, firstVisit, policy)
    }
    // The sheet is composed after the shell, so it draws over it. It stays while state.qr is set,
    // and closing it only asks for the state to drop qr through actions.onDismissQr.
    state.qr?.let { qr -> SubscriptionQrSheet(qr, actions) }
}

/** Bar action: refresh every card at once; spins while the refresh-all is in flight. */
@Composable
private fun RefreshAllButton(
    refreshing: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // This is a thin wrapper that supplies the idle label, the busy label and the test tag. The
    // spinning itself is driven entirely by the refreshing flag.
    RefreshIconButton(
        refreshing = refreshing,
        label = text(AccountCopy.refreshAll),
        busyLabel = text(AccountCopy.refreshing),
        onClick = onClick,
        testTag = "subscriptions_refresh_all",
        enabled = enabled,
    )
}

/** One list item: the card's glow frame, in the service tone when it needs action, around its content. */
@Composable
private fun SubscriptionCardItem(
    card: SubscriptionCardUi,
    index: Int,
    actions: SubscriptionsActions,
    policy: MotionPolicy,
    firstVisit: Boolean,
) {
    // The frame takes the service tone only when the service needs renewal or is disabled;
    // otherwise the tone passed is null.
    val service = card.service
    val name = text(card.name)
    // The entrance index is offset by one because the summary line uses index 0, so the first card
    // enters second. Cards animate only on a first visit and only when the policy allows stagger.
    // With stagger off, the cards appear at once while the summary still plays its entrance.
    GlowCard(
        tone = service.tone.takeIf { service.needsRenewal || service.disabled },
        modifier = Modifier.hxEntrance(index + 1, firstVisit && policy.allowStagger),
        testTag = SubscriptionsTags.card(card.id),
    ) {
        // The verdict is computed once here and passed in, so the status pill, the message and the
        // message colour all come from the same value.
        SubscriptionCardContent(card, service, service.verdict(), Hx.colors, actions, currentLanguage, name)
    }
}

/**
 * Bottom sheet showing one subscription's link as a QR code, encoded locally from the link.
 */
@Composable
private fun SubscriptionQrSheet(qr: SubscriptionQrUi, actions: SubscriptionsActions) {
    // The colours are read in composable scope and captured by the content lambda, so the sheet
    // body uses the same palette as the caller.
    val colors: HxColors = Hx.colors
    // The sheet title is generic; the subscription's own name is the first line of the content.
    HxBottomSheet(
        onDismiss = actions.onDismissQr,
        title = AccountCopy.qrTitle.text(),
        testTag = "subscriptions_qr_sheet",
        content = { SubscriptionQrSheetContent(qr, colors, actions) },
    )
}

// This file holds part of the subscriptions screen: the body shown inside the HxScreen column,
// which switches between a loading skeleton, error and empty states, and the scrolling list.
@Composable
private fun ColumnScope.SubscriptionsContent(
    state: SubscriptionsUiState,
    actions: SubscriptionsActions,
    lang: AppLanguage,
    firstVisit: Boolean,
    policy: MotionPolicy,
) {
    // The order of the checks decides precedence: loading beats loadError, which beats an empty
    // list. For example, a reload after an error shows the skeleton, not the stale error.
    if (state.loading) {
        SubscriptionsSkeleton()
    } else if (state.loadError) {
        HxErrorState(
            title = text(AccountCopy.loadErrorTitle),
            message = text(AccountCopy.loadErrorMessage),
            primary = HxStateAction(
                label = text(AppCopy.retry),
                onClick = actions.onRetry,
                testTag = "subscriptions_retry",
                icon = HxIcons.refresh,
            ),
        )
    } else if (state.cards.isEmpty()) {
        HxEmptyState(
            title = text(AccountCopy.noServiceTitle),
            message = text(AccountCopy.noServiceSub),
            primary = HxStateAction(
                label = text(AppCopy.addSubscription),
                onClick = actions.onAdd,
                testTag = "subscriptions_add_bottom",
                icon = HxIcons.add,
            ),
        )
    } else {
        // The list fills the remaining height of the shell. The large bottom padding leaves room
        // below the trailing add button.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = HxSpace.gutter, end = HxSpace.gutter, bottom = HxSpace.xxxl,
            ),
            verticalArrangement = Arrangement.spacedBy(HxSpace.stack),
        ) {
            // The offline banner is the first item only while state.offline is true. Its stable
            // key lets it appear and disappear without disturbing the keys of the other items.
            if (state.offline) {
                item(key = "offline", content = ComposableSingletonsSubscriptionsScreen.offlineBanner)
            }
            item(key = "summary") {
                // The summary counts the cards and sums their routes. For example, three cards
                // with 2, 0 and 5 routes give the label for 3 subscriptions and the label for 7
                // routes.
                val summary = AccountCopy.summaryLine.with(
                    "subscriptions" to subscriptionsLabel(state.cards.size),
                    "routes" to routesLabel(state.cards.sumOf { it.routeCount }),
                ).resolve(lang)
                // The summary's entrance depends only on firstVisit, not on the stagger policy, so
                // it can animate even when the cards do not.
                Text(
                    text = summary,
                    modifier = Modifier
                        .padding(horizontal = HxSpace.xs)
                        .testTag("subscriptions_summary")
                        .hxEntrance(index = 0, play = firstVisit),
                    style = Hx.type.caption,
                    color = Hx.colors.textMuted,
                )
            }
            // Keyed by card.id so each card keeps its remembered state when the list changes.
            itemsIndexed(
                items = state.cards,
                key = { _, card -> card.id },
            ) { index, card ->
                SubscriptionCardItem(
                    card = card,
                    index = index,
                    actions = actions,
                    policy = policy,
                    firstVisit = firstVisit,
                )
            }
            // The trailing add button calls the same action as the add button in the top bar. It
            // is always the last item when the list is shown.
            item(key = "add") {
                HxButton(
                    text = text(AppCopy.addSubscription),
                    onClick = actions.onAdd,
                    style = HxButtonStyle.Outline, size = HxButtonSize.Medium,
                    leadingIcon = HxIcons.add, testTag = "subscriptions_add_bottom",
                    modifier = Modifier.fillMaxWidth().padding(top = HxSpace.xs),
                )
            }
        }
    }
}

// Content of the QR bottom sheet: the title, the QR tile, the message, the warning
// row, and the copy and save buttons.
@Composable
private fun ColumnScope.SubscriptionQrSheetContent(
    subscription: SubscriptionQrUi,
    colors: HxColors,
    actions: SubscriptionsActions,
) {
    // The subscription name is shown in the accent colour above the code, because the sheet title
    // does not name it.
    Text(
        text = subscription.name,
        style = Hx.type.title,
        color = colors.accentText,
    )
    // The tile is centred in a full-width box, so the code stays centred whatever the sheet width
    // is.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = HxSpace.sm),
        contentAlignment = Alignment.Center,
    ) {
        QrTile(qr = subscription)
    }
    Text(
        text = text(AccountCopy.qrMessage),
        style = Hx.type.body,
        color = colors.text,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
    // The caution row sits on the soft caution background in the control shape, so the warning
    // stands apart from the message above.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.cautionSoft, HxShapes.control)
            .padding(HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        // The icon has no content description because the text beside it carries the whole
        // warning.
        Icon(
            imageVector = HxIcons.warning,
            contentDescription = null,
            tint = colors.caution,
            modifier = Modifier.size(HxSize.iconMedium),
        )
        // Weight 1 gives the text the width left after the icon, so long warnings wrap instead of
        // pushing the icon out.
        Text(
            text = text(AccountCopy.qrWarning),
            style = Hx.type.bodySmall,
            color = colors.text,
            modifier = Modifier.weight(1f),
        )
    }
    // The copy and save buttons each take weight 1, so they split the row equally.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = HxSpace.xs),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The label and the done label are both handed to ConfirmingButton, which chooses which
        // one to show after onCopyLink runs.
        ConfirmingButton(
            label = text(AccountCopy.copyLink),
            doneLabel = text(AccountCopy.linkCopied),
            testTag = "subscriptions_copy_link",
            onClick = actions.onCopyLink,
            modifier = Modifier.weight(1f),
        )
        HxButton(
            text = text(AccountCopy.saveQr),
            onClick = actions.onSaveQr,
            testTag = "subscriptions_qr_save",
            style = HxButtonStyle.Outline,
            size = HxButtonSize.Medium,
            leadingIcon = HxIcons.download,
            modifier = Modifier.weight(1f),
        )
    }
    // A small spacer keeps the buttons off the bottom edge of the sheet.
    Spacer(Modifier.height(HxSpace.xs))
}

// Card action button: a tinted icon and label whose icon spins while busy,
// with an optional content description.
@Composable
private fun RowScope.CardAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    testTag: String,
    tint: Color = Hx.colors.accentText,
    busy: Boolean = false,
    description: String? = null,
) {
    // Tinted ripple on top of the press scale, clipped to the control shape.
    // Weighted so the actions in the row share its width.
    val interaction = remember { MutableInteractionSource() }
    // The modifier order matters. The press scale reads the same interaction source as clickable,
    // and clip comes before clickable so the ripple stays inside the shape. Padding comes after
    // clickable, so the padded area is part of the touch target. The minimum touch height applies
    // even for short labels.
    Column(
        modifier = Modifier
            .weight(1f)
            .testTag(testTag)
            .defaultMinSize(minHeight = HxSize.touch)
            .hxPressScale(interaction, pressedScale = 0.94f)
            .clip(HxShapes.control)
            .clickable(
                interactionSource = interaction,
                indication = ripple(color = tint),
                enabled = !busy,
                role = Role.Button,
                onClick = onClick,
            )
            // Optional plain-language description for accessibility services.
            .then(
                if (description != null) Modifier.semantics(mergeDescendants = false) {
                    // The description is set on the node that carries the click, so accessibility
                    // services announce it for the whole action.
                    contentDescription = description
                } else Modifier,
            )
            .padding(horizontal = HxSpace.xxs, vertical = HxSpace.sm),
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The spin only runs when this permit, keyed on busy, returns true.
        val spinning = rememberLoopPermit(busy)
        // The infinite transition exists only while spinning, and turn is null otherwise, so the
        // icon rests at 0 degrees. One full turn takes 900 ms at a linear pace and restarts from
        // 0; for example, 450 ms in, the icon is at 180 degrees.
        val turn = if (spinning) {
            rememberInfiniteTransition(label = "cardActionBusy").animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
                label = "cardActionTurn",
            )
        } else null
        // While busy, only the icon dims to 60% alpha; the label keeps the full tint.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = if (busy) tint.copy(alpha = 0.6f) else tint,
            modifier = Modifier.size(HxSize.iconMedium).graphicsLayer { rotationZ = turn?.value ?: 0f },
        )
        // The label may wrap to two lines, so a long word widens neither the action nor its
        // neighbours.
        Text(text = label, style = Hx.type.caption, color = tint, textAlign = TextAlign.Center, maxLines = 2)
    }
}

/**
 * Encodes the subscription link into a QR bitmap and shows it framed on the sheet, or a skeleton
 * of the same size if encoding fails. The bitmap is remembered per link, so it is rebuilt only
 * when qr.link changes. runCatching turns any failure from QrCodeBitmapFactory into null instead
 * of crashing the sheet. The image is requested with size 512 and shown at codeSize inside a
 * padded band of colors.textStrong, which in turn sits on a surface2 tile.
 */
@Composable
private fun QrTile(qr: SubscriptionQrUi) {
    val colors = Hx.colors
    // Null when the code can't be generated; a skeleton is shown instead.
    val bitmap = remember(qr.link) {
        runCatching { QrCodeBitmapFactory.create(qr.link, 512) }.getOrNull()
    }
    // The size is shared by the image and the skeleton, so the tile keeps the same dimensions in
    // either case.
    val codeSize = HxSize.heroTouch * 3
    Box(
        modifier = Modifier
            .background(colors.surface2, HxShapes.sheet)
            .padding(HxSpace.md),
        contentAlignment = Alignment.Center,
    ) {
        val quietZone = Modifier
            .background(colors.textStrong, HxShapes.card)
            .padding(HxSpace.md)
        Box(modifier = quietZone, contentAlignment = Alignment.Center) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = AccountCopy.qrDescription.with("name" to qr.name).text(),
                    modifier = Modifier
                        .size(codeSize)
                        .testTag("subscriptions_qr_image"),
                )
            } else {
                HxSkeleton(modifier = Modifier.size(codeSize), shape = HxShapes.control)
            }
        }
    }
}

/**
 * Refresh-all is enabled only once loading has finished and at least one card exists; its spinner
 * follows state.refreshingAll. The add button is always enabled.
 */
@Composable
private fun RowScope.SubscriptionsTopBarActions(state: SubscriptionsUiState, actions: SubscriptionsActions) {
    RefreshAllButton(
        refreshing = state.refreshingAll,
        enabled = !state.loading && state.cards.isNotEmpty(),
        onClick = actions.onRefreshAll,
    )
    HxIconButton(
        HxIcons.add,
        AppCopy.addSubscription.text(),
        actions.onAdd,
        testTag = "subscriptions_add",
    )
}

// Content of a subscription card: header with ring, name and status, tags,
// the verdict message, primary actions and the row of small card actions.
@Composable
private fun ColumnScope.SubscriptionCardContent(
    card: SubscriptionCardUi,
    service: ServiceSummary,
    verdict: ServiceVerdict,
    colors: HxColors,
    actions: SubscriptionsActions,
    lang: AppLanguage,
    name: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(HxSpace.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ring is slightly smaller than the hero touch size. Its stroke is one xs plus half an
        // xxs.
        ServiceRing(
            service,
            size = HxSize.heroTouch - HxSpace.xs,
            stroke = HxSpace.xs + HxSpace.xxs / 2,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Weight 1 lets the name take the width left beside the status pill. It is cut
                // with an ellipsis after two lines, so the pill is never pushed off the card.
                Text(
                    text = name,
                    modifier = Modifier.weight(1f),
                    color = colors.textStrong,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = Hx.type.title,
                )
                HxStatusPill(text(verdict.word), verdict.tone)
            }
            Text(
                text = service.facts(),
                color = colors.text,
                style = Hx.type.bodySmall,
            )
            // Route count, then either the refresh state or how long ago it was refreshed.
            Text(
                text = HxFormat.join(
                    listOfNotNull(
                        routesLabel(card.routeCount).resolve(lang),
                        when {
                            // A refresh in progress wins over the age. For example, a card that is
                            // refreshing and was refreshed 60 000 ms ago shows the refreshing
                            // text. When neither case applies, the branch gives null and
                            // listOfNotNull leaves only the route count.
                            card.refreshing -> AccountCopy.refreshing.resolve(lang)
                            card.refreshedAgoMillis != null -> AccountCopy.updatedAgo
                                .with("ago" to HxFormat.relative(card.refreshedAgoMillis, lang))
                                .resolve(lang)
                            else -> null
                        },
                    ),
                    lang,
                ),
                color = colors.textFaint,
                style = Hx.type.caption,
            )
        }
    }

    // The tag row is composed only when there is at least one tag, so no empty padded row appears.
    if (card.inUse || card.imported) {
        Row(
            modifier = Modifier.padding(top = HxSpace.md),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        ) {
            if (card.inUse) {
                HxTag(text(AccountCopy.inUse), icon = HxIcons.checkCircle, tone = HxTone.Working)
            }
            if (card.imported) {
                HxTag(text(AccountCopy.onThisPhone), icon = HxIcons.link)
            }
        }
    }

    // An expired or exhausted service always asks for renewal instead of the verdict message.
    val message = if (service.expired || service.outOfData) AccountCopy.renewToUse else verdict.message
    // A null message shows nothing. When the renewal text replaces the verdict message, it is
    // still coloured by the verdict tone.
    if (message != null) {
        Text(
            text = text(message),
            modifier = Modifier.padding(top = HxSpace.md),
            color = colors.tone(verdict.tone),
            style = Hx.type.bodyStrong,
        )
    }

    // The Use button appears only for a card that is usable and not already in use.
    if (!card.inUse && card.usable) {
        HxButton(
            text = text(AccountCopy.useThis),
            onClick = { actions.onUse(card.id) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = HxSpace.md),
            style = HxButtonStyle.Outline,
            size = HxButtonSize.Medium,
            leadingIcon = HxIcons.checkCircle,
            testTag = SubscriptionsTags.use(card.id),
        )
    }

    // This row shows that a renewal is awaiting completion, using a working-tone dot beside muted
    // text.
    if (card.renewalWaiting) {
        Row(
            modifier = Modifier.padding(top = HxSpace.sm),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HxStatusDot(HxTone.Working)
            Text(
                text = text(AccountCopy.renewalWaiting),
                color = colors.textMuted,
                style = Hx.type.bodySmall,
            )
        }
    }

    // When renewal is needed it becomes the main button and leaves the action row.
    val renewFirst = service.needsRenewal && !service.disabled
    // There are three outcomes. A service that needs renewal and is not disabled gets this
    // full-width button and no small renew action. A service that does not need renewal and is not
    // disabled gets only the small action. A disabled service gets no renew control at all.
    if (renewFirst) {
        HxButton(
            text = text(AppCopy.renewInTelegram),
            onClick = { actions.onRenew(card.id) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = HxSpace.md),
            size = HxButtonSize.Medium,
            leadingIcon = HxIcons.renewAction,
            testTag = SubscriptionsTags.renew(card.id),
        )
    }

    // The divider separates the card body from its action row.
    HxDivider(Modifier.padding(top = HxSpace.md, bottom = HxSpace.xs))

    // Every action in this row is weighted equally. The row holds between one and four actions,
    // because refresh is always present and renew, export and remove depend on the card.
    Row(modifier = Modifier.fillMaxWidth()) {
        if (!renewFirst && !service.disabled) {
            CardAction(
                HxIcons.renewAction,
                text(AccountCopy.renewShort),
                { actions.onRenew(card.id) },
                SubscriptionsTags.renew(card.id),
            )
        }
        // Refresh is always present. Its label switches to the refreshing text and it ignores taps
        // while card.refreshing is true.
        CardAction(
            HxIcons.refresh,
            if (card.refreshing) text(AccountCopy.refreshing) else text(AccountCopy.refresh),
            { actions.onRefresh(card.id) },
            SubscriptionsTags.refresh(card.id),
            busy = card.refreshing,
        )
        if (card.exportable) {
            CardAction(
                HxIcons.scanQr,
                text(AccountCopy.exportQr),
                { actions.onExportQr(card.id) },
                SubscriptionsTags.qr(card.id),
            )
        }
        // Remove uses the alert tint. Its description names the subscription, so a screen reader
        // announces which card will be removed.
        if (card.removable) {
            CardAction(
                HxIcons.delete,
                text(AccountCopy.remove),
                { actions.onRemove(card.id) },
                SubscriptionsTags.remove(card.id),
                tint = colors.alert,
                description = text(AccountCopy.removeNamed.with("name" to name)),
            )
        }
    }
}
