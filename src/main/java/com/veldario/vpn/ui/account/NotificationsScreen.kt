package com.veldario.vpn.ui.account

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStateAction
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxBadgeDot
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxEmptyState
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxSkeleton
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.hxPressScale
import com.veldario.vpn.ui.design.hxSharedBounds
import com.veldario.vpn.ui.design.hxSurface

/** Skeleton rows shown while notifications load. */
private const val SKELETON_ROWS = 4

/** Glyph side as a fraction of the icon tile. */
private const val ICON_RATIO = 0.5f

/**
 * The notification inbox - a list grouped into New / Earlier, each row routing to a detail screen.
 * "Mark all as read" is a title-row action (hidden when nothing is unread) and a single destructive
 * "Clear all" button anchors the list footer.
 *
 * Row removal, section migration after mark-as-read / mark-all, and clear-all reflow use the shared
 * spatial placement unless Reduce Motion is on.
 *
 * Pure and state-driven: give it the inbox and its actions; it owns no data.
 */
@Composable
fun NotificationsScreen(
    items: List<NotificationItem>,
    actions: NotificationsActions,
    modifier: Modifier = Modifier,
    // Shows a skeleton list instead of the empty state while notifications load.
    loading: Boolean = false,
) {
    // Whether this is the first visit to the screen.
    val firstVisit = rememberFirstVisit()
    // Every item falls into exactly one of the two sections, each keeping the order of items.
    val unread = items.filter { !it.read }
    val earlier = items.filter { it.read }
    val motion = Hx.motion
    HxScreen(
        title = text(AppCopy.notifications),
        testTag = "screen_notifications",
        modifier = modifier,
        // Title-row back arrow and a "mark all read" action, hidden when nothing is unread.
        onBack = actions.onBack,
        backLabel = text(AppCopy.back),
        actions = {
            if (unread.isNotEmpty()) {
                // Shown only while at least one item is unread, so the action disappears after
                // mark-all.
                HxButton(
                    text = text(AccountCopy.markAllRead),
                    onClick = actions.onMarkAllRead,
                    style = HxButtonStyle.Ghost,
                    size = HxButtonSize.Small,
                    leadingIcon = HxIcons.check,
                    modifier = Modifier.padding(end = HxSpace.xs),
                    testTag = "notifications_mark_all",
                )
            }
        },
        scrollable = false,
        contentPadding = PaddingValues(HxSpace.none),
    ) {
        // Loading is checked first, so the skeleton replaces both the empty state and any items
        // already present until loading is false.
        when {
            loading -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = HxSpace.gutter)
                    .testTag("notifications_loading"),
                verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
            ) {
                // Each placeholder is rowTall plus xxl high and uses the card shape, which roughly
                // matches a real row.
                repeat(SKELETON_ROWS) {
                    HxSkeleton(
                        modifier = Modifier.fillMaxWidth().height(HxSize.rowTall + HxSpace.xxl),
                        shape = HxShapes.card,
                    )
                }
            }
            // This branch is reached only when not loading and the inbox has no items at all.
            items.isEmpty() -> HxEmptyState(
                title = text(AccountCopy.noNotifications),
                message = text(AccountCopy.noNotificationsSub),
                icon = HxIcons.bell,
            )
        else -> {
            // A flat, sectioned list: New (unread) and Earlier (read), then a clear-all footer.
            // Item placement animates with the spatial spring unless Reduce Motion is on.
            val placementSpec = if (motion.reduceMotion) null else
                VeldarioMotion.spatial<IntOffset>()
            // HxScreen is told not to scroll, so this list does its own scrolling; a LazyColumn
            // nested in a vertical scroll of the same direction would get unbounded height.
            // Horizontal gutters are applied here because the screen's content padding is zero.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = HxSpace.gutter, top = 0.dp, end = HxSpace.gutter, bottom = HxSpace.xxxl,
                ),
                verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
            ) {
                if (unread.isNotEmpty()) {
                    // Section headers animate placement like the rows do, so a header slides
                    // instead of jumping when a section above it empties.
                    item(key = "header-new") {
                        HxSectionHeader(
                            text = text(AccountCopy.sectionNew),
                            modifier = Modifier
                                .testTag("notifications_section_new")
                                .animateItem(fadeInSpec = null, placementSpec =
                                    placementSpec, fadeOutSpec = null),
                        )
                    }
                    // Rows are keyed by id, so a row marked read leaves New and reappears in
                    // Earlier as the same item, and the placement spring can animate that move.
                    // Ids must be unique across both sections and must not equal the literal
                    // header or footer keys, because LazyColumn rejects duplicate keys.
                    itemsIndexed(unread, key = { _, n -> n.id }) { _, n ->
                        NotificationRow(
                            item = n,
                            onClick = { actions.onOpen(n.id) },
                            modifier = Modifier.animateItem(fadeInSpec = null, placementSpec = placementSpec,
                                fadeOutSpec = null),
                        )
                    }
                }
                // The Earlier header appears only once at least one item is read.
                if (earlier.isNotEmpty()) {
                    item(key = "header-earlier") {
                        HxSectionHeader(
                            text = text(AccountCopy.sectionEarlier),
                            modifier = Modifier
                                .testTag("notifications_section_earlier")
                                .animateItem(fadeInSpec = null, placementSpec =
                                    placementSpec, fadeOutSpec = null),
                        )
                    }
                    itemsIndexed(earlier, key = { _, n -> n.id }) { _, n ->
                        NotificationRow(
                            item = n,
                            onClick = { actions.onOpen(n.id) },
                            modifier = Modifier.animateItem(fadeInSpec = null, placementSpec = placementSpec,
                                fadeOutSpec = null),
                        )
                    }
                }
                // Destructive footer - separated from the inbox it ends.
                item(key = "clear-all") {
                    // The footer is present whenever the list has any items, read or unread. Like
                    // the rows, it fades neither in nor out, and only its placement animates.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = HxSpace.sm)
                            .animateItem(fadeInSpec = null, placementSpec = placementSpec, fadeOutSpec = null),
                        contentAlignment = Alignment.Center,
                    ) {
                        HxButton(
                            text = text(NotificationCopy.clearAll),
                            onClick = actions.onClearAll,
                            style = HxButtonStyle.Ghost,
                            size = HxButtonSize.Medium,
                            leadingIcon = HxIcons.delete,
                            testTag = "notifications_clear_all",
                        )
                    }
                }
            }
        }
        }
    }
}

/**
 * One inbox row: a full-width card with the kind badge on the left, title / detail / meta on the
 * right, and a dot marking unread rows.
 */
@Composable
internal fun NotificationRow(
    item: NotificationItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Hx.colors
    val motion = Hx.motion
    // One interaction source drives both the press scale and the ripple, so both react to the same
    // press. The scale of 0.985 shrinks a 360.dp wide card by about 5.4.dp.
    val interaction = remember { MutableInteractionSource() }
    // Unread rows read stronger (textStrong); read rows settle into the quieter `text` tone.
    val titleColor by animateColorAsState(
        targetValue = if (item.read) colors.text else colors.textStrong,
        animationSpec = motion.spec(VeldarioMotion.short<Color>()),
        label = "notificationTitle",
    )
    // The "Unread" accessibility state description.
    val unreadLabel = text(AccountCopy.unreadLabel)
    // The same shape is used for the surface and the clip, so the tint and the ripple share one
    // outline.
    val rowShape = HxShapes.card
    // Padding comes after clickable, so the whole card, padding included, is the touch target.
    // Clip comes before clickable, so the ripple stays inside the card outline.
    Row(
        modifier = modifier
            .fillMaxWidth()
            // Stable per-row anchor for headless automation (locate + open the chosen row).
            .testTag(NotificationsTags.row(item.id))
            // The card reacts to press like a button panel - a subtle scale-down on the whole card.
            .hxPressScale(interaction, 0.985f)
            // Read rows rest on the raised level; unread rows lift to the high level with a warm tint.
            .hxSurface(level = if (item.read) HxLevel.Raised else HxLevel.High, shape = rowShape)
            // Clip to the card shape, then expose one button to accessibility; unread state is a
            // state description.
            .clip(rowShape)
            .clickable(
                interactionSource = interaction,
                indication = ripple(color = colors.accent),
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { if (!item.read) stateDescription = unreadLabel }
            .padding(HxSpace.lg),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.Top,
    ) {
        KindBadge(item, size = HxSize.leadingTile)
        // Title with the unread dot, the detail (up to two lines), then the meta line.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            ) {
                // The weight keeps the unread dot pinned at the end even when the title wraps onto
                // two lines.
                Text(
                    item.title,
                    style = Hx.type.title,
                    color = titleColor,
                    modifier = Modifier.weight(1f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The dot and its per-id test tag exist only on unread rows, so tests can check
                // the unread state by finding the tag.
                if (!item.read) {
                    HxBadgeDot(
                        modifier = Modifier.testTag(NotificationsTags.unread(item.id)),
                    )
                }
            }
            // The list limits the detail to two lines; the detail screen shows it in full.
            Text(
                item.detail,
                style = Hx.type.bodySmall,
                color = colors.textMuted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // No overflow is set, so a long meta line is clipped instead of ending in an ellipsis.
            Text(
                item.meta,
                style = Hx.type.caption,
                color = colors.textFaint,
                maxLines = 1,
            )
        }
    }
}

/** The kind-colored icon badge shared by the inbox row and the detail screen header. */
@Composable
private fun KindBadge(item: NotificationItem, size: Dp) {
    val colors = Hx.colors
    // Brand accent for the neutral idle tone; semantic tones otherwise.
    val ink = if (item.tone == HxTone.Idle) colors.accent else colors.tone(item.tone)
    // The wash pairs with the ink: an idle item uses accentSoft, and other tones use their soft
    // variant.
    val wash = if (item.tone == HxTone.Idle) colors.accentSoft else colors.toneSoft(item.tone)
    // The shared-bounds key is the same in the row and the detail header, so both badges must come
    // from this function for the transition to match.
    Box(
        // Shared-element the badge by the notification's id so it moves between the inbox row and the
        // detail header.
        modifier = Modifier
            .hxSharedBounds("notification-${item.id}")
            .size(size)
            .background(wash, HxShapes.chip)
            .border(HxSize.hairline, ink.copy(alpha = 0.24f), HxShapes.chip),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph has no content description because the row title carries the meaning. For
        // example, a 48.dp tile gets a 24.dp glyph.
        Icon(item.kind.icon, null, Modifier.size(size * ICON_RATIO), tint = ink)
    }
}

/** Each kind's glyph from the Hx icon set. */
private val NotificationKind.icon: ImageVector
    get() = when (this) {
        // This when has no else branch, so adding a NotificationKind fails to compile until it is
        // given a glyph here.
        NotificationKind.Service -> HxIcons.timer
        NotificationKind.Payment -> HxIcons.renew
        NotificationKind.Support -> HxIcons.support
        NotificationKind.Account -> HxIcons.account
        NotificationKind.Invite -> HxIcons.gift
        NotificationKind.News -> HxIcons.bell
        NotificationKind.General -> HxIcons.wingMark
    }

/**
 * The full-page detail reached by tapping an inbox row: kind badge and tag, time, title, the
 * selectable full body and its actions. A null [item] (e.g. a stale deep link) renders a calm
 * "no longer available" empty state with a back action.
 *
 * Actions, stacked full-width:
 *  - a subscription needing renewal -> "Renew", Primary alone and Tonal beside a CTA.
 *  - a CTA url -> the CTA button, opened through onOpenLink only on tap.
 *  - a subscription not needing renewal -> "See subscriptions" Outline.
 */
@Composable
fun NotificationDetailScreen(
    item: NotificationItem?,
    actions: NotificationDetailActions,
    modifier: Modifier = Modifier,
) {
    // Opening the detail marks the item read, so a notification reached without tapping it in the
    // list still clears its unread state. Keyed by the item id so it runs once per opened notification.
    LaunchedEffect(item?.id) { actions.onMarkRead() }
    val colors = Hx.colors
    val title = text(AccountCopy.notification)
    val back = text(AppCopy.back)
    HxScreen(
        title = title,
        testTag = "screen_notification",
        modifier = modifier,
        // Title-row back arrow.
        onBack = actions.onBack,
        backLabel = back,
        // Clear is offered only while there's something to clear - never on the empty state.
        actions = if (item == null) null else {
            {
                // The onClear handler is reachable only while an item is shown, because the empty
                // state has no trailing action.
                HxIconButton(
                    icon = HxIcons.delete,
                    contentDescription = text(NotificationCopy.clearOne),
                    onClick = actions.onClear,
                    tint = Hx.colors.textMuted,
                    testTag = "notification_clear",
                )
            }
        },
    ) {
        if (item == null) {
            HxEmptyState(
                title = text(AccountCopy.notificationMissing),
                message = text(AccountCopy.noNotificationsSub),
                primary = HxStateAction(text(AppCopy.back), actions.onBack, icon = HxIcons.back),
                icon = HxIcons.bell,
            )
            // Ends the content lambda here, so nothing below runs for a missing item, and item is
            // non-null from this point on.
            return@HxScreen
        }
        // Large tonal badge beside the kind tag and the time line.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        ) {
            // Same badge as in the row, drawn larger. The size changes across the transition, but
            // the key stays the same.
            KindBadge(item, size = HxSize.heroTouch - HxSpace.lg)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(HxSpace.xs)) {
                // The kind as a labeled tag, tinted by the item's tone (untinted when idle).
                HxTag(text = text(item.kind.label),
                    tone = item.tone.takeIf { it != HxTone.Idle })
                // The time when present; else the meta line.
                Text(item.time ?: item.meta, style = Hx.type.caption, color = colors.textFaint)
            }
        }
        Text(
            item.title,
            style = Hx.type.headline,
            color = colors.textStrong,
            modifier = Modifier
                .padding(top = HxSpace.sm)
                // Heading so a TalkBack "next heading" jump reaches this.
                .semantics { heading() },
        )

        // The FULL body, selectable so a long detail can be copied.
        HxCard(modifier = Modifier.fillMaxWidth().testTag("notification_body")) {
            // Selection applies only to the body text; the title and meta cannot be selected.
            SelectionContainer {
                Text(item.detail, style = Hx.type.body, color = colors.text)
            }
        }

        // Full-width actions: "Renew" for a subscription needing renewal, the CTA when a url is set,
        // and "See subscriptions" for a subscription that doesn't need renewal.
        val ctaUrl = item.ctaUrl
        // With no subscription and no CTA, this column is empty but still adds its top padding.
        Column(Modifier.fillMaxWidth().padding(top = HxSpace.sm), verticalArrangement = Arrangement.spacedBy(HxSpace.sm)) {
            // Copied into locals so the null checks carry into the onRenew and onOpenLink lambdas.
            // Renew and See subscriptions need opposite renewal states, so at most one of them
            // shows, and at most two buttons appear in total.
            val subId = item.subscriptionId
            // Renew leads as Primary when it's the only action and steps back to Tonal beside a CTA.
            if (subId != null && item.subscriptionNeedsRenewal) HxButton(
                    text = text(AccountCopy.renewThis),
                    onClick = { actions.onRenew(subId) },
                    style = if (ctaUrl != null) HxButtonStyle.Tonal else HxButtonStyle.Primary,
                    leadingIcon = HxIcons.renewAction,
                    modifier = Modifier.fillMaxWidth(),
                    testTag = "notification_renew",
                )
            // The CTA, labeled by the item or a generic "Open"; the link opens only on the user's tap.
            if (ctaUrl != null) HxButton(
                    text = item.ctaLabel ?: text(AccountCopy.open),
                    onClick = { actions.onOpenLink(ctaUrl) },
                    leadingIcon = HxIcons.link,
                    modifier = Modifier.fillMaxWidth(),
                    testTag = "notification_cta",
                )
            // A subscription that doesn't need renewal -> navigation to the subscriptions.
            if (subId != null && !item.subscriptionNeedsRenewal) {
                HxButton(
                    text = text(AccountCopy.seeSubscriptions),
                    onClick = actions.onOpenSubscriptions,
                    style = HxButtonStyle.Outline,
                    size = HxButtonSize.Medium,
                    modifier = Modifier.fillMaxWidth(),
                    testTag = "notification_subscriptions",
                )
            }
        }
    }
}
